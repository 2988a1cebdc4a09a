/*
 * Answers SIP digest challenges and refuses unhandled requests, using static helpers that keep no
 * state of their own. To answer a challenge, the code reads the realm from the response and takes
 * the password from the account properties, or asks the provider's security authority when none is
 * stored. It then clones the challenged request, raises its CSeq and gives it a fresh Via branch.
 * The request generator is handed the clone, and the result goes out in a new client transaction.
 * To refuse a request, the code reuses the event's server transaction, or makes one, and answers
 * 501.
 */
package net.java.dalvinix.communicator.impl.protocol.sip;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.SipProvider;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.dratavik.sip.utilities.message.RequestGenerator;
import com.dratavik.sip.utilities.message.SipUtil;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.SecurityAuthority;

/**
 * What the SIP event packages and calls share: answering digest challenges
 * and refusing what is not implemented.
 */
public class EventPackageSupport
{
    /**
     * Sends the challenged request again with the credentials of the account,
     * else those the provider's security authority gives (RFC 2617 digest).
     *
     * @return the transaction of the new request
     * @throws OperationFailedException when there is no password or the
     * request can't be sent
     */
    public static ClientTransaction processAuthenticationChallenge(
        ProtocolProviderServiceSipImpl provider,
        ClientTransaction challenged,
        Response response,
        SipProvider jainSipProvider)
        throws OperationFailedException
    {
        try
        {
            // WWW-Authenticate comes with a 401 from a server and Proxy-Authenticate with a 407
            // from a proxy; the realm of whichever is present names the credentials wanted and is
            // what the security authority is asked about.
            String realm = (response.getHeader(WWWAuthenticateHeader.NAME) != null)
                ? ((WWWAuthenticateHeader)
                    response.getHeader(WWWAuthenticateHeader.NAME)).getRealm()
                : ((ProxyAuthenticateHeader)
                    response.getHeader(ProxyAuthenticateHeader.NAME)).getRealm();
            AccountID account = provider.getAccountID();
            String password = account.getAccountPropertyString(AccountID.PASSWORD);
            SecurityAuthority authority = provider.getSecurityAuthority();
            // The authority is asked only when the account stores no password; a null answer
            // leaves the password null, so the next check throws before anything is sent.
            if (password == null && authority != null)
            {
                char[] typed = authority.obtainPassword(realm,
                    account.getAccountPropertyString(AccountID.USER_ID));
                password = (typed == null) ? null : new String(typed);
            }
            if (password == null)
                throw new OperationFailedException("No password for " + realm,
                    OperationFailedException.GENERAL_ERROR);

            // A clone is sent, because the challenged request already got its final response. Its
            // CSeq must grow by one (a request with CSeq 1 INVITE is retried as 2 INVITE), and the
            // new branch makes it a new transaction rather than a retransmission.
            Request request = (Request) challenged.getRequest().clone();
            CSeqHeader cseq = (CSeqHeader) request.getHeader(CSeqHeader.NAME);
            cseq.setSeqNumber(cseq.getSeqNumber() + 1);
            ((ViaHeader) request.getHeader(ViaHeader.NAME))
                .setBranch(SipUtil.generateBranchId());
            SipURI uri = (SipURI) request.getRequestURI();
            // A Request-URI with no port gives zero or less here, so the standard 5060 is used;
            // the cast means only SIP URIs are expected.
            int port = (uri.getPort() > 0) ? uri.getPort() : ListeningPoint.PORT_5060;
            // Only the generator's effect on the clone is used, since its return value is dropped
            // and the clone itself is what gets sent below.
            new RequestGenerator(provider.getMessageFactory(),
                provider.getHeaderFactory(), provider.getAddressFactory(),
                jainSipProvider, null, null, null, null, uri.getHost(), 0, port)
                .createRequestWithAuthentication(provider.getUserName(),
                    password, uri.getHost(), response, request);

            ClientTransaction retry = jainSipProvider.getNewClientTransaction(request);
            Dialog dialog = challenged.getDialog();
            // A confirmed dialog, as for a re-INVITE, must send the retry itself so its own state
            // stays in step; for an initial request, whose dialog is absent or early, the
            // transaction sends it.
            if (dialog != null && dialog.getState() == DialogState.CONFIRMED)
                dialog.sendRequest(retry);
            else
                retry.sendRequest();
            return retry;
        }
        catch (SipException | ParseException | InvalidArgumentException e)
        {
            // JAIN-SIP errors become a network failure with the cause kept; the no-password
            // exception thrown above is not caught here and keeps its general-error code.
            throw new OperationFailedException("Could not answer the challenge",
                OperationFailedException.NETWORK_FAILURE, e);
        }
    }

    /**
     * Answers the request 501 Not Implemented.
     *
     * @return whether the answer could be sent
     */
    public static boolean sendNotImplementedResponse(
        ProtocolProviderServiceSipImpl provider, RequestEvent requestEvent)
    {
        try
        {
            // A request that arrived outside a transaction comes with none, so one is made on the
            // provider it came through before any response can go.
            ServerTransaction transaction = requestEvent.getServerTransaction();
            if (transaction == null)
                transaction = ((SipProvider) requestEvent.getSource())
                    .getNewServerTransaction(requestEvent.getRequest());
            transaction.sendResponse(provider.getMessageFactory().createResponse(
                Response.NOT_IMPLEMENTED, requestEvent.getRequest()));
            return true;
        }
        catch (SipException | ParseException | InvalidArgumentException e)
        {
            // A failure is reported only through the result; nothing is logged.
            return false;
        }
    }
}
