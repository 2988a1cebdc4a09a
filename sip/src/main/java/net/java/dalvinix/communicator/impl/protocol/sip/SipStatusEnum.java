package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.LinkedHashMap;
import java.util.Map;

import net.java.dalvinix.communicator.service.protocol.PresenceStatus;

/**
 * The presence statuses of SIP accounts, named from the resources.
 */
public class SipStatusEnum
{
    public static final String OFFLINE = "Offline";
    public static final String ON_THE_PHONE = "On the phone";
    public static final String BUSY = "Busy";
    public static final String AWAY = "Away";
    public static final String ONLINE = "Online";

    private final Map<String, PresenceStatus> statuses
        = new LinkedHashMap<String, PresenceStatus>();

    /**
     * @param iconPath the folder of the status icons, which statuses without
     * a user interface don't load
     */
    public SipStatusEnum(String iconPath)
    {
        add(OFFLINE, 0, "service.gui.OFFLINE");
        add(ON_THE_PHONE, 31, "service.gui.ON_THE_PHONE");
        add(BUSY, 30, "service.gui.BUSY");
        add(AWAY, 40, "service.gui.AWAY");
        add(ONLINE, 65, "service.gui.ONLINE");
    }

    private void add(String name, int level, String resourceKey)
    {
        statuses.put(name, new PresenceStatus(level,
            SipActivator.getResources().getI18NString(resourceKey)));
    }

    /**
     * @param statusName one of the names above
     * @return its status
     */
    public PresenceStatus getStatus(String statusName)
    {
        return statuses.get(statusName);
    }
}
