package com.dratavik.sip.utilities.message;

/**
 * This interface exposes the primitives for any authentication method that
 * wants to be implemented in the User Agent Client
 */
public interface ClientAuthenticationMethod
{
	/**
	 * Called with the challenge values before generateResponse; cnonce may be null when the
	 * challenge omits it.
	 */
	public void initialize (
		String realm,
		String username,
		String URI,		
		String nonce,
		String password,
		String method,
		String cnonce,
		String algorithm
	)
		throws Exception;
	
		/**
		 * Generate the response
		 * @return String 
		 */
		public String generateResponse();
}
