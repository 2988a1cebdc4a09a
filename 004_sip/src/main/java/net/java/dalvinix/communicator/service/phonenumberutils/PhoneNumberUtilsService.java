package net.java.dalvinix.communicator.service.phonenumberutils;

/**
 * Formats and compares phone numbers.
 */
public interface PhoneNumberUtilsService
{
}
