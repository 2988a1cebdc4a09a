package net.java.dalvinix.communicator.impl.unittest;

import mockit.Expectations;

import net.java.dalvinix.communicator.impl.contactlist.ContactListActivator;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;

import org.jitsi.impl.unittest.ServiceMap;

/**
 * Test helper: stubs ContactListActivator's static getters with the services
 * of the map.
 */
public final class ContactListActivatorExpectations
    extends Expectations
{
    public ContactListActivatorExpectations(ServiceMap serviceMap)
    {
        super(ContactListActivator.class);

        ContactListActivator.getPhoneNumberUtils();
        result = serviceMap.get(PhoneNumberUtilsService.class.getSimpleName());
        minTimes = 0;
    }
}
