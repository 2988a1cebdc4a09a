package net.java.dalvinix.communicator.service.protocol.globalstatus;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * A presence status that applies to all the accounts at once.
 */
public class GlobalStatusEnum
    extends PresenceStatus
{
    public GlobalStatusEnum(int status, String statusName)
    {
        super(status, statusName);
    }
}
