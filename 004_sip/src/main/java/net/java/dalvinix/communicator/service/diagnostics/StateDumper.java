package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Tells its state for the diagnostics of the application.
 */
public interface StateDumper
{
    /**
     * @return the name of the state, a heading of the diagnostics
     */
    String getStateDumpName();

    /**
     * @return the state, in text
     */
    String getState();
}
