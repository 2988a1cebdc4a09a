package net.java.dalvinix.communicator.service.threading;

/**
 * Runs tasks on shared background threads.
 */
public interface ThreadingService
{
    /**
     * Runs the task once after the delay, unless it is cancelled before.
     *
     * @param name the name of the task, for the logs
     * @param task the task
     * @param delay the delay in milliseconds
     */
    void schedule(String name, CancellableRunnable task, long delay);
}
