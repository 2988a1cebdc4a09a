package net.java.dalvinix.communicator.service.protocol;

import net.java.dalvinix.communicator.service.protocol.media.MediaAwareCallConference;

/**
 * A call of a protocol provider, in a conference of one or more calls.
 */
public abstract class Call
{
    private static long lastID;

    private final String callID;
    private MediaAwareCallConference conference;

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

    public MediaAwareCallConference getConference()
    {
        return conference;
    }

    public void setConference(MediaAwareCallConference conference)
    {
        this.conference = conference;
    }

    public String toString()
    {
        return callID;
    }
}
