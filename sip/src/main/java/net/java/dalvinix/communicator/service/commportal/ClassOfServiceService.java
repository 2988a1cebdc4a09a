package net.java.dalvinix.communicator.service.commportal;

/**
 * Tells which services the user's class of service allows.
 */
public interface ClassOfServiceService
{
}
