package net.java.dalvinix.communicator.service.threading;

/**
 * A task that can be cancelled before it runs.
 */
public abstract class CancellableRunnable
    implements Runnable
{
    private volatile boolean cancelled;

    /**
     * Stops the task from running.
     */
    public void cancel()
    {
        cancelled = true;
    }

    public boolean isCancelled()
    {
        return cancelled;
    }
}
