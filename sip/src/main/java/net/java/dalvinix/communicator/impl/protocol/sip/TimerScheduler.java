package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs timer tasks on a timer whose thread is made with the first task.
 */
public class TimerScheduler
{
    private Timer timer;

    public synchronized void schedule(TimerTask task, long delay)
    {
        if (timer == null)
            timer = new Timer("TimerScheduler", true);
        timer.schedule(task, delay);
    }

    /**
     * Cancels the tasks and ends the timer's thread.
     */
    public synchronized void cancel()
    {
        if (timer != null)
            timer.cancel();
        timer = null;
    }
}
