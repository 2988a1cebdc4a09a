package net.java.dalvinix.communicator.impl.protocol.sip;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * Processes the JAIN-SIP events of the SIP methods it is registered for with
 * the provider. Each method returns whether it processed the event; by
 * default it did not.
 */
public interface MethodProcessor
{
    default boolean processRequest(RequestEvent requestEvent)
    {
        return false;
    }

    default boolean processResponse(ResponseEvent responseEvent)
    {
        return false;
    }

    default boolean processTimeout(TimeoutEvent timeoutEvent)
    {
        return false;
    }

    default boolean processIOException(IOExceptionEvent exceptionEvent)
    {
        return false;
    }

    default boolean processTransactionTerminated(TransactionTerminatedEvent event)
    {
        return false;
    }

    default boolean processDialogTerminated(DialogTerminatedEvent event)
    {
        return false;
    }
}
