/*
 * Partially mocks a SIP protocol provider so that its account, address, destination, jain-sip
 * provider and address factory calls return fixed test values. setExpectations first rebuilds the
 * static fixtures, then records optional expectations that return them. The static getters hand
 * back the same objects, so tests can compare results against them. Because the fixtures are
 * static, each setExpectations call replaces what every getter returns. Before the first call the
 * getters return null, or 0 for the port.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import com.drew.lang.annotations.NotNull;

import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.address.AddressImpl;
import gov.nist.javax.sip.address.SipUri;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Random;

import javax.sip.SipProvider;

import mockit.Expectations;

public final class ProtocolProviderServiceMocker {

    private static AddressImpl address;
    private static SipAccountID accountID;
    private static HashMap<String, String> properties;
    private static SipUri sipUri;
    private static int port;

    /**
     * Sets expectations.
     *
     * @param mockProtocolProviderService Instance to be mocked.
     * @param sipProvider                 Mock jain sip provider
     * @param addressFactoryImpl          Mock address factory.
     */
    public void setExpectations(
            ProtocolProviderServiceSipImpl mockProtocolProviderService,
            final SipProvider sipProvider,
            @NotNull final AddressFactoryImpl addressFactoryImpl)
            throws ParseException {

        initializeDependencies();

        // Passing the instance to Expectations mocks it partially, so any call not recorded here
        // runs the real code. Every recording uses minTimes = 0, so none of them is required.
        new Expectations(mockProtocolProviderService) {
            {
                {
                    mockProtocolProviderService.getDefaultJainSipProvider();
                    result = sipProvider;
                    minTimes = 0;

                    mockProtocolProviderService.getAccountID();
                    result = ProtocolProviderServiceMocker.accountID;
                    minTimes = 0;

                    // anyString matches every argument, so any address string parses to the same
                    // fixture address.
                    mockProtocolProviderService.parseAddressString(anyString);
                    result = ProtocolProviderServiceMocker.address;
                    minTimes = 0;

                    // Matches only the argument "localhost". createUnresolved builds the socket
                    // address without a DNS lookup.
                    mockProtocolProviderService.getIntendedDestination("localhost");
                    result = InetSocketAddress.createUnresolved("localhost",
                            ProtocolProviderServiceMocker.port);
                    minTimes = 0;

                    mockProtocolProviderService.getAddressFactory();
                    result = addressFactoryImpl;
                    minTimes = 0;

                    mockProtocolProviderService.getOurSipAddress(ProtocolProviderServiceMocker.sipUri);
                    result = ProtocolProviderServiceMocker.address;
                    minTimes = 0;

                    // Recorded in the same block, so addressFactoryImpl returns the fixture URI
                    // for any user and host pair.
                    addressFactoryImpl.createSipURI(anyString, anyString);
                    result = ProtocolProviderServiceMocker.sipUri;
                    minTimes = 0;
                }
            }
        };

    }

    private void initializeDependencies() throws ParseException {
        String USER_ID = "test-user";
        properties = new HashMap<>();
        sipUri = new SipUri();
        address = new AddressImpl();
        // nextInt(1000) yields 0 to 999, so the port is between 8000 and 8999; for example 8000 +
        // 437 gives 8437.
        port = 8000 + new Random().nextInt(1000);

        properties.put("USER_ID", USER_ID);

        sipUri.setHost("localhost");
        sipUri.setPort(port);
        sipUri.setUser(USER_ID);


        // The display name is the URI's user@host form, built from the user and host set just
        // above.
        address.setDisplayName(sipUri.getUserAtHost());
        address.setURI(sipUri);

        // The account ID gets the properties map holding USER_ID "test-user" and the server name
        // "server".
        accountID = new SipAccountID(USER_ID, properties, "server");
    }

    public static AddressImpl getAddress() {
        return address;
    }

    public static SipAccountID getAccountID() {
        return accountID;
    }

    public static HashMap<String, String> getProperties() {
        return properties;
    }

    public static SipUri getSipUri() {
        return sipUri;
    }

    public static int getPort() {
        return port;
    }
}
