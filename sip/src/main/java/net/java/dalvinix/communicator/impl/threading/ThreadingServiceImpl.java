/*
 * Runs each scheduled task once after its delay, on a shared executor that the first schedule call
 * creates. A task that is cancelled before its turn is skipped, and a runtime failure is logged
 * under the task's name.
 */
package net.java.dalvinix.communicator.impl.threading;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.service.threading.CancellableRunnable;
import net.java.dalvinix.communicator.service.threading.ThreadingService;

import org.apache.log4j.Logger;

/**
 * Runs the tasks on a scheduled executor, whose threads are made when the
 * first task comes.
 */
public class ThreadingServiceImpl
    implements ThreadingService
{
    private static final Logger logger
        = Logger.getLogger(ThreadingServiceImpl.class);

    private ScheduledThreadPoolExecutor executor;

    public synchronized void schedule(final String name,
                                      final CancellableRunnable task,
                                      long delay)
    {
        // Because the method is synchronized, only one executor is ever created, even when the
        // first calls race.
        if (executor == null)
        {
            executor = new ScheduledThreadPoolExecutor(2, r -> {
                Thread thread = new Thread(r, "ThreadingService");
                // Daemon threads do not keep the JVM running once everything else has ended.
                thread.setDaemon(true);
                return thread;
            });
        }
        executor.schedule(() -> {
            // Cancellation is checked only after the delay has passed; until then the task still
            // sits in the executor's queue.
            if (task.isCancelled())
                return;
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                // Without this catch, ScheduledThreadPoolExecutor would keep the exception inside
                // the unread future and nothing would report it.
                logger.error("Task " + name + " failed", e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
