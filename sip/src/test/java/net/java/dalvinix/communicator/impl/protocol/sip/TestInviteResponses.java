package net.java.dalvinix.communicator.impl.protocol.sip;

import gov.nist.javax.sip.header.CSeq;
import gov.nist.javax.sip.stack.SIPDialog;

import java.util.TimerTask;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

import mockit.Expectations;
import mockit.Mock;
import mockit.MockUp;
import mockit.Mocked;
import mockit.Verifications;
import mockit.integration.junit4.JMockit;

import net.java.dalvinix.communicator.service.protocol.CallPeerState;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The telephony operation set's handling of INVITE responses: the 491 retry
 * delays of RFC 3261 14.1 and the states that final responses give the peer.
 */
@RunWith(JMockit.class)
public class TestInviteResponses
{
    @Mocked ProtocolProviderServiceSipImpl provider;
    @Mocked ActiveCallsRepositorySipImpl calls;
    @Mocked ResponseEvent event;
    @Mocked ClientTransaction transaction;
    @Mocked SIPDialog dialog;
    @Mocked Response response;
    @Mocked CallPeerSipImpl peer;

    private long delay = -1;

    /**
     * Hands the operation set a response to an INVITE with each status in turn.
     */
    private void respond(boolean initiallyServer, Integer... statuses)
        throws Exception
    {
        CSeq cseq = new CSeq(1, Request.INVITE);
        new Expectations()
        {{
            event.getClientTransaction(); result = transaction;
            event.getResponse(); result = response;
            response.getHeader(CSeq.NAME); result = cseq;
            response.getStatusCode();
            for (Integer status : statuses)
                result = status;
            transaction.getDialog(); result = dialog;
            dialog.isServer(); result = initiallyServer; minTimes = 0;
            calls.findCallPeer(dialog); result = peer;
        }};
        OperationSetBasicTelephonySipImpl telephony
            = new OperationSetBasicTelephonySipImpl(provider);
        for (int i = 0; i < statuses.length; i++)
            Assert.assertTrue(telephony.processResponse(event));
    }

    @Test
    public void requestPendingIsRetriedAfterTheDelayOfItsSide() throws Exception
    {
        new MockUp<TimerScheduler>()
        {
            @Mock
            void schedule(TimerTask task, long taskDelay)
            {
                delay = taskDelay;
            }
        };
        respond(true, Response.REQUEST_PENDING);
        Assert.assertTrue(delay >= 0 && delay <= 2000);
        respond(false, Response.REQUEST_PENDING);
        Assert.assertTrue(delay >= 2100 && delay <= 4000);
    }

    @Test
    public void finalResponsesEndThePeer() throws Exception
    {
        respond(false, Response.BUSY_HERE, Response.REQUEST_TERMINATED,
            Response.FORBIDDEN);
        new Verifications()
        {{
            peer.setState(CallPeerState.BUSY);
            peer.setState(CallPeerState.DISCONNECTED);
            peer.setState(CallPeerState.FAILED, anyString);
        }};
    }
}
