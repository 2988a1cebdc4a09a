package net.java.dalvinix.communicator.service.protocol.media;

/**
 * A conference of calls that share their media; a call that is placed alone
 * has a conference of its own.
 */
public class MediaAwareCallConference
{
}
