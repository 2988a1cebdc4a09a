package net.java.dalvinix.communicator.impl.protocol.sip;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * Processes the JAIN-SIP events of the SIP methods it is registered for with
 * the provider. Each method returns whether it processed the event.
 */
public interface MethodProcessor
{
    boolean processRequest(RequestEvent requestEvent);

    boolean processResponse(ResponseEvent responseEvent);

    boolean processTimeout(TimeoutEvent timeoutEvent);

    boolean processIOException(IOExceptionEvent exceptionEvent);

    boolean processTransactionTerminated(TransactionTerminatedEvent event);

    boolean processDialogTerminated(DialogTerminatedEvent event);
}
