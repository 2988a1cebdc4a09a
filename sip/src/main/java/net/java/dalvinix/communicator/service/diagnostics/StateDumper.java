package net.java.dalvinix.communicator.service.diagnostics;

/**
 * Tells its state for the diagnostics of the application.
 */
public interface StateDumper
{
}
