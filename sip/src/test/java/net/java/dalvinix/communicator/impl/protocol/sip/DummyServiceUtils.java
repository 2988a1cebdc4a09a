/*
 * Replaces ServiceUtils.getService with a JMockit fake that builds a real
 * MetaContactListServiceImpl and returns it whatever service class is asked for. The service holds
 * one group, "TestGroup", and one meta contact, "test-user-a", for the supplied protocol provider.
 * Before building it, getService applies two nested fakes. The first replaces
 * addNewContactToMetaContact: it builds a SIP contact, stores it in a static field, subscribes the
 * contact ID through the presence operation set and adds the meta contact to its group by
 * reflection. The second makes getContactByValue return that stored contact, which tests also read
 * through getContact.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import mockit.Mock;
import mockit.MockUp;

import net.java.dalvinix.communicator.impl.contactlist.MetaContactGroupImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactListServiceImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactGroup;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.osgi.framework.BundleContext;

public class DummyServiceUtils extends MockUp<ServiceUtils> {

    private ProtocolProviderServiceSipImpl protocolProvider;
    private OperationSetPersistentPresence operationSet;
    /**
     * Static, so it is shared by the nested fakes and the static getter. It stays null until the
     * faked addNewContactToMetaContact has run.
     */
    private static ContactSipImpl contact;

    public DummyServiceUtils(ProtocolProviderServiceSipImpl protocolProvider,
            OperationSetPersistentPresence operationSet) {
        // Registers operationSet under OperationSetPersistentPresence, so code that asks the
        // provider for that operation set gets this instance.
        protocolProvider.addSupportedOperationSet(
                OperationSetPersistentPresence.class, operationSet);
        this.protocolProvider = protocolProvider;
        this.operationSet = operationSet;
    }

    /**
     * Builds the contact test-user-a at localhost:7800, with a password in the URI and a display
     * name equal to the user, and binds it to protocolProvider.
     */
    private ContactSipImpl createContact() throws ParseException {
        SipUri uri = new SipUri();
        AddressImpl address = new AddressImpl();
        uri.setUserPassword("placeholder-password");
        uri.setUser("test-user-a");
        uri.setPort(7800);
        uri.setHost("localhost");
        address.setDisplayName("test-user-a");
        address.setURI(uri);
        return new ContactSipImpl(address, protocolProvider);
    }

    @Mock
    public <T> T getService(BundleContext bundleContext, Class<T> serviceClass) {
        // Creating a MockUp instance applies that fake. Both must exist before createMetaContact,
        // and every call to getService applies them again and builds a fresh service.
        new DummyMetaContactListServiceImpl();
        new DummyMetaContactImpl();
        MetaContactListServiceImpl metaContactListService =
                new MetaContactListServiceImpl();
        MetaContactGroup group =
                metaContactListService.createMetaContactGroup(
                        metaContactListService.getRoot(), "TestGroup");
        metaContactListService.createMetaContact(protocolProvider, group, "test-user-a");
        return (T) metaContactListService;
    }

    private class DummyMetaContactListServiceImpl extends
            MockUp<MetaContactListServiceImpl> {

        /**
         * Ignores provider and fireEvent. Each call replaces the static contact, subscribes
         * contactID under a new SIP group named after parentMetaGroup, then adds metaContact to
         * parentMetaGroup.
         */
        @Mock
        void addNewContactToMetaContact(ProtocolProviderService provider,
                MetaContactGroup parentMetaGroup, MetaContact metaContact,
                String contactID, boolean fireEvent) throws NoSuchMethodException,
                InvocationTargetException, IllegalAccessException,
                OperationFailedException, ParseException {
            contact = createContact();
            final Method addMetaContactMethod =
                    MetaContactGroupImpl.class.getDeclaredMethod("addMetaContact",
                            MetaContactImpl.class);
            // Throws NoSuchMethodException if MetaContactImpl declares no
            // addProtoContact(Contact).
            MetaContactImpl.class.getDeclaredMethod("addProtoContact", Contact.class);
            ContactGroupSipImpl contactGroup =
                    new ContactGroupSipImpl(parentMetaGroup.getGroupName(),
                            protocolProvider);
            operationSet.subscribe(contactGroup, contactID);
            // getDeclaredMethod can return a non-public method, so access is opened first. The
            // invoke call needs parentMetaGroup to be a MetaContactGroupImpl, or it throws
            // IllegalArgumentException.
            addMetaContactMethod.setAccessible(true);
            addMetaContactMethod.invoke(parentMetaGroup, metaContact);
        }
    }

    private class DummyMetaContactImpl extends
            MockUp<MetaContactImpl> {
        /**
         * Returns a one-element list holding the static contact, whatever value and detail classes
         * are given. That element is null if the contact fake has not run yet.
         */
        @Mock
        List<Contact> getContactByValue(final String value,
                final List<Class<? extends ServerStoredDetails.GenericDetail>> detailClasses) {
            List<Contact> protocolContacts = new ArrayList<>();
            protocolContacts.add(contact);
            return protocolContacts;
        }
    }

    public static ContactSipImpl getContact() {
        return contact;
    }
}
