package net.java.dalvinix.communicator.service.protocol;

/**
 * A presence status: its name, and a level from 0 (offline) to 100 that
 * orders the statuses by how reachable they make one.
 */
public class PresenceStatus
{
    /** The lowest level of the statuses in which one is online. */
    public static final int ONLINE_THRESHOLD = 20;

    private final int status;
    private final String statusName;

    public PresenceStatus(int status, String statusName)
    {
        this.status = status;
        this.statusName = statusName;
    }

    public boolean isOnline()
    {
        return status >= ONLINE_THRESHOLD;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof PresenceStatus
            && status == ((PresenceStatus) obj).status
            && statusName.equals(((PresenceStatus) obj).statusName);
    }

    public int hashCode()
    {
        return statusName.hashCode();
    }

    public String toString()
    {
        return statusName;
    }
}
