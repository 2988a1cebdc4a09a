package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Formats and compares phone numbers.
 */
public interface PhoneNumberUtilsService
{
    /**
     * @param address a SIP address, such as "sip:+44 20-7946@host"
     * @return the dialable characters of its user part, such as "+44207946"
     */
    String extractPlainDnFromAddress(String address);
}
