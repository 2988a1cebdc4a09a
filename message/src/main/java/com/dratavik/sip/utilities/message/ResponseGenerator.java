/*
 * Builds SIP responses to incoming requests and sends them through a server transaction.
 * generateResponse does the work: it asks the message factory for a response of the given status
 * and adds a Contact header made from the configured user, IP address and port. It then chooses
 * the To tag and copies the request's Record-Route headers when the response lacks them. The named
 * helpers fix a status code and a tag policy for common cases, some taking the tag from a Dialog
 * or an earlier response. sendResponse hands a finished response to its ServerTransaction.
 */
package com.dratavik.sip.utilities.message;

import java.util.List;
import java.util.ListIterator;

import javax.sip.Dialog;
import javax.sip.ServerTransaction;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.RecordRouteHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class ResponseGenerator {

	private static final Logger log = Logger.getLogger(ResponseGenerator.class);
	
	private MessageFactory messageFactory;
	private HeaderFactory headerFactory;
	private AddressFactory addressFactory;
	/**
	 * Together with contactIPAddress and listeningPointPort, this gives the Contact URI that
	 * generateResponse puts on every response it builds.
	 */
	private String sipURIUser;
	private String httpBusyMessage;
	private String contactIPAddress;
	private int listeningPointPort;
	
	public ResponseGenerator(	MessageFactory messageFactory, 
							HeaderFactory headerFactory, 
							AddressFactory addressFactory,
							String sipURIUser, 
							String httpBusyMessage, 
							String contactIPAddress,
							int listeningPointPort) {
		this.messageFactory = messageFactory;
		this.headerFactory = headerFactory;
		this.addressFactory = addressFactory;			
		this.sipURIUser = sipURIUser;
		this.httpBusyMessage = httpBusyMessage;
		this.contactIPAddress = contactIPAddress;
		this.listeningPointPort = listeningPointPort;
	}
	
	
	/**
	 * Any exception from the transaction propagates to the caller, so "Response sent" is logged
	 * only after a successful send.
	 */
	public void sendResponse(Response response, ServerTransaction serverTransaction) throws Exception { 
		if (log.isDebugEnabled())
			log.debug("Sending response:\n" + response);
		
		serverTransaction.sendResponse(response);									
		if (log.isDebugEnabled()) {
			log.debug("Response sent:\n" + response);			
		} 		
	}
	
	public Response generateResponse(	int responseType, 						
										Request request,
										boolean generateTag, 										
										boolean useRequestTagIfFound,
										String defaultTag) throws Exception {

        Response response = messageFactory.createResponse(responseType, request);      

        // The Contact address is built fresh on each call from the configured user, host and port,
        // so every response advertises the same local contact.
        SipURI contactURI = addressFactory.createSipURI(sipURIUser, contactIPAddress);
		ContactHeader contactHeader = headerFactory.createContactHeader(addressFactory.createAddress(contactURI));
		contactURI.setPort(listeningPointPort);
		response.setHeader(contactHeader);

        // There are three tag policies. generateTag sets a new random tag and ignores defaultTag.
        // useRequestTagIfFound reuses the request's To tag, which in-dialog requests carry, and
        // otherwise falls back to defaultTag or a random one. The remaining case uses defaultTag,
        // or a random tag when it is null.
        if (generateTag) {        	
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(SipUtil.getRandomId());
        } else if (useRequestTagIfFound) {
        	String tag = ((ToHeader) request.getHeader(ToHeader.NAME)).getTag();
        	// Both null and the empty string count as having no tag, so an empty tag on the
        	// request is replaced rather than echoed.
        	if (tag == null || tag.equals(SipUtil.EMPTY)) {
        		if (defaultTag == null) {
        			log.debug("Provided defaultTag is NULL!");
        			defaultTag = SipUtil.getRandomId();
        		}        	
        		tag = defaultTag;
        	} 
            ((ToHeader) response.getHeader(ToHeader.NAME)).setTag(tag);        
        } else {
        	if (defaultTag == null) {
    			log.debug("Provided defaultTag is NULL!");
    			defaultTag = SipUtil.getRandomId();
    		}   
    		((ToHeader) response.getHeader(ToHeader.NAME)).setTag(defaultTag);        	
        }
                                
        /*
         * Preserve recordRoute headers on response
         */
        ListIterator iterator = response.getHeaders(RecordRouteHeader.NAME);
        // If the message factory already put Record-Route headers on the response, they are left
        // alone so they are not added twice.
        if (iterator != null && iterator.hasNext()) { 
        	log.debug("RecordRoute Headers Already Added!");
        } else {
        	// A null or empty list from the request means the response gets no Record-Route
        	// headers.
        	List<RecordRouteHeader> recordRouteHeaders = RequestGenerator.getRecordRouteHeaderList(request);
    		if (recordRouteHeaders != null && !recordRouteHeaders.isEmpty()) {
    			setRecordRouteHeaders(response, recordRouteHeaders);
    		}
        }
            
        if (log.isDebugEnabled()) {
        	log.debug("Response ToHeader: " + response.getHeader(ToHeader.NAME).toString());        	
        }
        
		return response;
	}
	
	/**
	 * Passes no default tag, so the 486 response gets a fresh random To tag.
	 */
	public Response generateBusyResponse(	Request request ) throws Exception {
		return generateResponse(Response.BUSY_HERE, request, false, false, null);
	}		
	 	
	public Response generateRequestTerminatedResponse(	Request request ) throws Exception {		
		return generateResponse(Response.REQUEST_TERMINATED, request, true, false, SipUtil.getRandomId());		
	}
	
	/**
	 * The random tag set here can be passed on to generateRingingResponse(Request, Response) so
	 * that both provisional responses share it.
	 */
	public Response generateTryingResponse(	Request request) throws Exception {
		return generateResponse(Response.TRYING, request, true, false, null);			                
	}	
	
	public Response generateRingingResponse(Request invite, Response trying) throws Exception {
		// Reads the To tag of the earlier Trying response so the 180 carries the same tag as that
		// response.
		return generateResponse(Response.RINGING, invite, false, false, ((ToHeader) trying.getHeader(ToHeader.NAME)).getTag());
	}

	public Response generateRingingResponse(Request invite) throws Exception {
		return generateResponse(Response.RINGING, invite, false, true, SipUtil.getRandomId());		
	}
		
	/**
	 * A BYE arrives inside a dialog, so its To tag is normally present and is echoed back, with a
	 * random id used only when it is missing.
	 */
	public Response generateByeOkResponse(Request bye) throws Exception {
		return generateResponse(Response.OK, bye, false, true, SipUtil.getRandomId());				
	}			
			
	public Response generateCancelOkResponse(Request cancel, Dialog dialog) throws Exception {
		// Using the dialog's local tag makes the response's To tag match the dialog. A null or
		// empty local tag is replaced by a random id, and dialog itself must not be null.
		String localTag = dialog.getLocalTag();
		if (localTag == null || localTag.equalsIgnoreCase(SipUtil.EMPTY))
			localTag = SipUtil.getRandomId();	
		
		return generateResponse(Response.OK, cancel, false, false, localTag);				
	}

	public Response generateMessageOkResponse(Request message) throws Exception {							
		return generateResponse(Response.OK, message, false, true, SipUtil.getRandomId());		
	}	
	
	public Response generateMessageNotAcceptableResponse(Request message) throws Exception {							
		return generateResponse(Response.NOT_ACCEPTABLE, message, false, false, null);		
	}	

	public Response generateNotifyOkResponse(Request notify) throws Exception {
		return generateResponse(Response.OK, notify, false, true, SipUtil.getRandomId());		
	}

	public Response generateInviteTemporarilyUnavailable(Request invite) throws Exception {
		return generateResponse(Response.TEMPORARILY_UNAVAILABLE, invite, true, false, SipUtil.getRandomId());
	}

	/**
	 * Generate a decline(603) response to invite.
	 * 
	 * @param invite
	 * @param dialog
	 */
	public Response generateDeclineInviteResponse(Request invite, Dialog dialog) throws Exception {		
		String localTag = dialog.getLocalTag();
		if (localTag == null || localTag.equalsIgnoreCase(SipUtil.EMPTY))
			localTag = SipUtil.getRandomId();	
		
		return generateResponse(Response.DECLINE, invite, false, false, localTag);		
	}

	public Response generateInviteOkResponse(	Request request,
												Dialog dialog, 
												Object sdp) throws Exception {
		if (log.isDebugEnabled())
			log.debug("ResponseGenerator.generateInviteOkResponse()");

		String localTag = dialog.getLocalTag();
		if (localTag == null || localTag.equalsIgnoreCase(SipUtil.EMPTY))
			localTag = SipUtil.getRandomId();	
		
		// Built with the dialog's local tag so that the 200 OK identifies the same dialog as any
		// earlier provisional responses.
		Response ok = generateResponse(Response.OK, request, false, false, localTag);
		
		// The body's Content-Type is taken from the request. Without both a header and sdp, only
		// that header, if any, is set and no body is attached.
		ContentTypeHeader contentTypeHeader = (ContentTypeHeader) request.getHeader(ContentTypeHeader.NAME);

		if (contentTypeHeader != null && sdp != null) {					
			ok.setContent(sdp, contentTypeHeader);
		} else if (contentTypeHeader != null) {
			ok.setHeader(contentTypeHeader);
		}
		
		if (log.isDebugEnabled()) {
			log.debug("Generated OK Response: \n");
			log.debug(ok);
		}
    			
		return ok;
	}

	/**
	 * Headers are appended in list order, which keeps the route order of the request.
	 */
	public static void setRecordRouteHeaders(Response response, List<RecordRouteHeader> recordRouteHeaders) {
		for (RecordRouteHeader rrHeader : recordRouteHeaders) {
			response.addHeader(rrHeader);				
		}
	}
	
}
