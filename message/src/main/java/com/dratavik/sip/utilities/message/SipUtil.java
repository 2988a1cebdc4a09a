/*
 * Holds static helpers for SIP message handling. They generate identifiers (random ids, Call-IDs
 * and MD5-based Via branch values), split and rebuild "user@host" and "sip:" strings, and read the
 * Address or URI of From and To headers. A Content-Type check and a local host name lookup are
 * also included. The only shared state is a lazily created MessageDigest, guarded by synchronizing
 * generateBranchId, and a single SecureRandom used by every random id.
 */
package com.dratavik.sip.utilities.message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.sip.address.Address;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.apache.log4j.Logger;

public class SipUtil {

	private static final Logger log = Logger.getLogger(SipUtil.class);
		
	/**
	 * RFC 3261 requires branch values to start with this cookie so that peers can tell them apart
	 * from older-style branches.
	 */
	public static final String BRANCH_MAGIC_COOKIE = "z9hG4bK";
	public static final String SIP_PROTOCOL = "sip";
	public static final String COLON = ":";
	public static final String FORWARD_SLASH = "/";
	public static final String SEMI_COLON = ";";
	public static final String AT = "@";
	public static final String EMPTY = "";
	public static final String SIP_PROTOCOL_HEADER = SIP_PROTOCOL + COLON;
	
	private static final String MESSAGE_DIGEST = "MD5";
	private static final String BRANCH_PREFIX = BRANCH_MAGIC_COOKIE + "-independent-";
	
	private static MessageDigest messageDigest;
	
	private static final SecureRandom random = new SecureRandom();
	
	/** 
	 * Method concats a random id and the current time and returns its MD5 hash for generating branchId.
	 * 
	 * @return String
	 */	
	public static synchronized String generateBranchId() {		
		   String b = getRandomId() + System.currentTimeMillis();	   
		   try {
			   if (messageDigest == null)  
				  messageDigest = MessageDigest.getInstance(MESSAGE_DIGEST);
			
			   byte[] bid = messageDigest.digest(b.getBytes());
			   return BRANCH_PREFIX + toHexString(bid);
		   } catch (NoSuchAlgorithmException ex) {
			   return null;
		   }
	}
	
    private static final char[] toHex = {   '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
    										'a', 'b', 'c', 'd', 'e', 'f'
    									};
    
    /**
     * Convenience method converts byte array received from messageDigest to HexString.
     * 
     * @param b byte array
     * @return A MD5 hash in hex
     */
    public static String toHexString(byte[] b) {        
        int pos = 0;
        char[] c = new char[b.length * 2];
        for (int i = 0; i < b.length; i++) {
            // The mask drops the sign bits that the shift extends, so a byte of -93 (0xA3) yields
            // 'a' and then '3'.
            c[pos++] = toHex[(b[i] >> 4) & 0x0F];
            c[pos++] = toHex[b[i] & 0x0f];
        }
        return new String(c);
    }    
    	
	public static String getNewCallId(String userAtHost) {
		// Two random ids are joined before the colon. For example, "42", "7310" and "bob@host"
		// give "427310:bob@host".
		return getRandomId().concat(getRandomId()).concat(COLON).concat(userAtHost);
	}

	public static String prepareURI(String contactURI) {
		// The check is case-sensitive and only adds the "sip:" prefix when it is absent, so a
		// string already starting with "sip:" is returned unchanged.
		if (!contactURI.startsWith(SIP_PROTOCOL_HEADER)) {
			contactURI = buildSipUserAtHost(contactURI);
		}
		return contactURI;
	}	
	
	public static String getUserFromURI(URI uri) {	                
		String uriString = uri.toString();
		uriString = uriString.substring(1, uriString.length()-1);
		
		int firstColonIndex = uriString.indexOf(COLON);						 						
		int atIndex = uriString.indexOf(AT);
		
		String user = EMPTY;
		if (firstColonIndex > -1 && firstColonIndex < atIndex) {		
			user = uriString.substring(firstColonIndex + 1, atIndex);
		} else {
			user = uriString.substring(0, atIndex);	
		}
				
		return user;
	}

	
	public static String getHostFromURI(URI uri) {
		String uriString = uri.toString();	
		uriString = uriString.substring(1, uriString.length());
		
		int lastColonIndex = uriString.lastIndexOf(COLON);
		int atIndex = uriString.indexOf(AT);
		
		String host = EMPTY;
		if (lastColonIndex > atIndex) {
			host = uriString.substring(atIndex + 1, lastColonIndex);
		} else {
			host = uriString.substring(atIndex + 1);
		}
		
		return host;
	}

	
	/**
	 * build the sip:user@host
	 * @param uri
	 * @return sip:user@host
	 */
	public static String buildSipUserAtHost(SipURI uri) {		
		return buildSipUserAtHost(buildUserAtHost(uri));
	}
	
	/**
	 * Prefixes the given address with sip:
	 * @param contactURI
	 */
	public static String buildSipUserAtHost(String contactURI) {
		return SIP_PROTOCOL_HEADER + contactURI;		
	}	

	/**
	 * build the sip:user@host
	 * @param uri
	 * @return sip:user@host
	 */
	public static String buildSipUserAtHost(URI uri) {		
		return SIP_PROTOCOL_HEADER + buildUserAtHost(uri);		
	}

	/**
	 * 
	 * @param uri
	 * @return user@host
	 */
	public static String buildUserAtHost(SipURI uri) {		
		return buildUserAtHost(uri.getUser(), uri.getHost());
	}	

	public static String buildUserAtHost(URI uri) {				
		return buildUserAtHost(getUserFromURI(uri), getHostFromURI(uri));		
	}

	public static String buildUserAtHost(String user, String host) {		
		return user + AT + host;
	}


	/**
	 * Returns the URI of the given header of the request.
	 */
	public static URI getURIFromHeader(Request request, String headerType) {
		// The header name must be one that getAddressFromHeader handles. Otherwise the address is
		// null and getURI throws NullPointerException.
		Address address = getAddressFromHeader(request, headerType);
		return address.getURI();
	}

	/**
	 * Returns the URI of the given header of the response.
	 */
	public static URI getURIFromHeader(Response response, String headerType) {
		Address address = getAddressFromHeader(response, headerType);
		return address.getURI();
	}

	public static Address getAddressFromHeader(Request request, String headerType) {
		Header header = request.getHeader(headerType);
		Address address = null;
		// Only From and To are read from requests, and only To from responses. Any other header
		// name yields null.
		if (headerType.equals(FromHeader.NAME)) {
			FromHeader fromHeader = (FromHeader) header;
			address = fromHeader.getAddress();
		} else if (headerType.equals(ToHeader.NAME)) {
			ToHeader toHeader = (ToHeader) header;
			address = toHeader.getAddress();
		}
		return address;
	}

	public static Address getAddressFromHeader(Response response, String headerType) {
		Header header = response.getHeader(headerType);
		Address address = null;
		if (headerType.equals(ToHeader.NAME)) {
			ToHeader toHeader = (ToHeader) header;
			address = toHeader.getAddress();
		}
		return address;
	}

	public static String getUserFromURI(String uri, int terminalOffset) {
		if (log.isDebugEnabled())
			log.debug("SipUtil.getUserFromURI() - uri: " + uri);
		
		// With offset 0, "bob@host" gives "bob". A positive offset keeps that many characters from
		// '@' onward.
		return uri.substring(0, uri.indexOf(AT) + terminalOffset);
	}

	public static String getHostFromURI(String uri, int terminalOffset) {
		if (log.isDebugEnabled())
			log.debug("SipUtil.getHostFromURI() - uri: " + uri);
		
		// The offset trims the end of the string, so "bob@host>" with offset -1 gives "host".
		return uri.substring(uri.indexOf(AT) + 1, uri.length() + terminalOffset);
	}
	
	public static boolean isNull(String string) {
		return string == null || EMPTY.equals(string);
	}	

	public static boolean matchesContent(	ContentTypeHeader header, 
											String contentType, 
											String contentSubtype) {
		if (header == null) {
			return false;
		}

		String type = header.getContentType();
		// A null header or null expected type gives false. Otherwise type and subtype must both
		// equal the expected strings exactly, including case.
		if (contentType == null)
			return false;
		String subtype = header.getContentSubType();

		return type.equals(contentType) && subtype.equals(contentSubtype);
	}

	/**
	 * Returns a random id between 0-9999
	 */
	public static String getRandomId() {
		return getRandomId(10000);
	}

	/**
	 * Generates a random id number from 0 up to, but excluding, the provided integer
	 * 
	 * @param max
	 */
	public static String getRandomId(int max) {
		// nextDouble lies in [0, 1), so truncation gives 0 to max-1. For example, 0.12345 × 10000
		// = 1234.5 gives "1234".
		return Integer.toString((int) (random.nextDouble() * max));
	}

	public static String getLocalHost() {
		String localHostName = null;
		try {
			localHostName = InetAddress.getLocalHost()
					.getCanonicalHostName();
		} catch (UnknownHostException e) {
			// ignore
		}
		// Null when the local host name cannot be resolved.
		return localHostName;
	}

}
