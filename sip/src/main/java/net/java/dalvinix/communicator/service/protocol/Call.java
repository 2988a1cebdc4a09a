package net.java.dalvinix.communicator.service.protocol;

/**
 * A call of a protocol provider, in a conference of one or more calls.
 */
public abstract class Call
{
    private static long lastID;

    private final String callID;

    protected Call()
    {
        synchronized (Call.class)
        {
            callID = "call" + (++lastID);
        }
    }

    public String getCallID()
    {
        return callID;
    }

    public String toString()
    {
        return callID;
    }
}
