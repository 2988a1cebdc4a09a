package net.java.dalvinix.communicator.service.dns;

/**
 * Thrown when a DNS answer fails DNSSEC validation.
 */
public class DnssecException
    extends Exception
{
    private static final long serialVersionUID = 1L;
}
