package net.java.dalvinix.communicator.service.protocol;

/**
 * Asks the user for the credentials of a realm.
 */
public interface SecurityAuthority
{
    /**
     * @param realm the realm that asks for credentials
     * @param userName the user name to fill in
     * @return the password, or null when the user gives none
     */
    char[] obtainPassword(String realm, String userName);
}
