/*
 * Reduces a SIP or tel address to its plain number by dropping any display name and scheme,
 * cutting at the host, parameters or port, then keeping only dialable characters.
 */
package net.java.dalvinix.communicator.impl.phonenumberutils;

import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;

/**
 * Formats and compares phone numbers.
 */
public class PhoneNumberUtilsServiceImpl
    implements PhoneNumberUtilsService
{
    public String extractPlainDnFromAddress(String address)
    {
        String user = address.trim();
        int open = user.indexOf('<');
        if (open >= 0)
            user = user.substring(open + 1);
        int colon = user.indexOf(':');
        // Only sip, sips or tel, in any case, count as a scheme; other text before a colon stays
        // and is cut at that colon below.
        if (colon >= 0 && user.substring(0, colon).matches("(?i)sips?|tel"))
            user = user.substring(colon + 1);
        int end = user.length();
        for (char c : new char[] {'@', ';', ':', '>'})
            if (user.indexOf(c) >= 0)
                end = Math.min(end, user.indexOf(c));

        StringBuilder dn = new StringBuilder();
        for (char c : user.substring(0, end).toCharArray())
        {
            // A plus is kept only before any other kept character, so "<sip:+1 555-0100@host>"
            // gives "+15550100".
            if ((c >= '0' && c <= '9') || c == '*' || c == '#'
                || (c == '+' && dn.length() == 0))
                dn.append(c);
        }
        return dn.toString();
    }
}
