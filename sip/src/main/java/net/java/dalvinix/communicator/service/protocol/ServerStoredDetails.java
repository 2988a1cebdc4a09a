package net.java.dalvinix.communicator.service.protocol;

/**
 * The kinds of details that a contact may have.
 */
public class ServerStoredDetails
{
    /**
     * A detail of a contact, such as one of its numbers.
     */
    public static class GenericDetail
    {
    }
}
