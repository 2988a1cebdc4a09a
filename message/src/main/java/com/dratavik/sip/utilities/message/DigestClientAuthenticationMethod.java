package com.dratavik.sip.utilities.message;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * HTTP Digest (RFC 2617) client authentication. The response is the qop-less form
 * MD5(MD5(username:realm:password):nonce:MD5(method:uri)), since the Authorization headers built
 * by RequestGenerator carry no cnonce or nc; the cnonce given to initialize is therefore unused.
 */
public class DigestClientAuthenticationMethod implements ClientAuthenticationMethod
{
	private String realm;
	private String username;
	private String uri;
	private String nonce;
	private String password;
	private String method;
	private MessageDigest messageDigest;

	public void initialize(String realm, String username, String uri, String nonce,
			String password, String method, String cnonce, String algorithm) throws Exception
	{
		if (realm == null || username == null || uri == null || nonce == null
				|| password == null || method == null)
			throw new Exception("Digest authentication needs realm, username, uri, nonce, password and method");
		this.realm = realm;
		this.username = username;
		this.uri = uri;
		this.nonce = nonce;
		this.password = password;
		this.method = method;
		messageDigest = MessageDigest.getInstance(algorithm == null ? "MD5" : algorithm);
	}

	/**
	 * @return the digest response in lower-case hex
	 */
	public String generateResponse()
	{
		String ha1 = hash(username + ":" + realm + ":" + password);
		String ha2 = hash(method + ":" + uri);
		return hash(ha1 + ":" + nonce + ":" + ha2);
	}

	private String hash(String value)
	{
		return SipUtil.toHexString(messageDigest.digest(value.getBytes(StandardCharsets.UTF_8)));
	}
}
