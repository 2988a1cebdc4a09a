/*
 * Keeps a presence subscription for each call park orbit listed in the user configuration. The
 * constructor hooks the account's registration events, so that every change to REGISTERED runs
 * refreshOrbits. refreshOrbits reads the orbit codes and names, drops the subscribers of orbits
 * that are gone or renamed, and creates subscribers for codes not yet followed, all through the
 * presence operation set. The orbits map is the only shared state, and only the synchronized
 * refresh changes it.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.java.dalvinix.communicator.service.diagnostics.DiagnosticsServiceRegistrar;
import net.java.dalvinix.communicator.service.diagnostics.StateDumper;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;

import org.apache.log4j.Logger;
import org.jitsi.service.configuration.ScopedConfigurationService;

/**
 * Call park: follows the presence of the call park orbits of the user
 * configuration, anew each time the account registers.
 */
public class OperationSetCallParkSipImpl
    implements OperationSet, StateDumper
{
    private static final Logger logger
        = Logger.getLogger(OperationSetCallParkSipImpl.class);

    private static final String RETRIEVE_CODE
        = "net.java.dalvinix.communicator.plugin.callpark.retrieveaccesscode";
    private static final String ORBIT_PREFIX
        = "net.java.dalvinix.communicator.plugin.callpark.orbit";

    /** An orbit: its name and the contact that follows it. */
    private static class Orbit
    {
        private final String name;
        private final ContactSipImpl subscriber;

        private Orbit(String name, ContactSipImpl subscriber)
        {
            this.name = name;
            this.subscriber = subscriber;
        }
    }

    private final OperationSetPresenceSipImpl presence;
    /** The orbits, by code. */
    private final Map<String, Orbit> orbits = new LinkedHashMap<String, Orbit>();

    public OperationSetCallParkSipImpl(
        OperationSetBasicTelephonySipImpl telephony,
        OperationSetPresenceSipImpl presence)
    {
        this.presence = presence;
        // Each transition to REGISTERED refreshes, so configuration changed while unregistered is
        // picked up at the next registration; other states are ignored.
        telephony.getProtocolProvider().addRegistrationStateChangeListener(
            evt -> {
                if (evt.getNewState() == RegistrationState.REGISTERED)
                    refreshOrbits();
            });
        DiagnosticsServiceRegistrar.registerStateDumper(this,
            SipActivator.getBundleContext());
    }

    /**
     * Reads the orbits from the user configuration, and follows the new and
     * renamed orbits, no longer the removed and renamed ones. The retrieve
     * code is read with them; nothing here dials it.
     */
    public synchronized void refreshOrbits()
    {
        ScopedConfigurationService user
            = SipActivator.getConfigurationService().user();
        user.getProperty(RETRIEVE_CODE);

        // Maps each orbit code to its display name, in configuration order. The code is the
        // property's value and the name is in the same property with ".name" appended: a property
        // holding "701" whose ".name" sibling holds "Lobby" gives 701 -> Lobby. A property with no
        // value is skipped, and when two properties give the same code the later name wins.
        Map<String, String> names = new LinkedHashMap<String, String>();
        for (String property : user.getPropertyNamesByPrefix(ORBIT_PREFIX, true))
        {
            String orbitCode = user.getString(property);
            if (orbitCode != null)
                names.put(orbitCode, user.getString(property + ".name"));
        }

        Iterator<Map.Entry<String, Orbit>> it = orbits.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, Orbit> orbit = it.next();
            // An orbit is kept only if its code is still configured with an equal name, two null
            // names counting as equal. A renamed orbit falls through and is unsubscribed and
            // removed, and the second loop then subscribes it again under its new name.
            if (names.containsKey(orbit.getKey())
                && Objects.equals(names.get(orbit.getKey()),
                    orbit.getValue().name))
                continue;
            try
            {
                presence.unsubscribe(orbit.getValue().subscriber);
            }
            catch (OperationFailedException e)
            {
                logger.error("Could not unsubscribe from orbit "
                    + orbit.getKey(), e);
            }
            // The entry is removed even when unsubscribing failed, so the orbit is never kept
            // under a stale name.
            it.remove();
        }

        ContactGroupSipImpl root = presence.getServerStoredContactListRoot();
        for (Map.Entry<String, String> name : names.entrySet())
        {
            // Codes already followed are skipped. A code whose subscription failed is not put in
            // the map, so the next refresh tries it again.
            if (orbits.containsKey(name.getKey()))
                continue;
            try
            {
                orbits.put(name.getKey(), new Orbit(name.getValue(),
                    presence.createCallParkSubscriber(name.getKey(), root)));
            }
            catch (OperationFailedException e)
            {
                logger.error("Could not subscribe to orbit " + name.getKey(), e);
            }
        }
    }
}
