/*
 * Checks SipUtil's helpers and the digest computation. The first test calls each helper once:
 * branch and Call-ID generation, splitting a URI or user@host text into user and host, building
 * and prefixing SIP URIs, the null-or-empty check and content matching. The second generates
 * branch IDs from four threads at once and checks the form of every one. The third computes a
 * digest response without qop from fixed credentials and compares it with a precomputed value.
 */
package com.dratavik.sip.utilities.message;

import static org.junit.Assert.*;

import java.util.*;
import java.util.concurrent.*;

import javax.sip.SipFactory;
import javax.sip.address.SipURI;

import org.junit.Test;

public class SipUtilTest {

	@Test
	public void helpers() throws Exception {
		String branch = SipUtil.generateBranchId();
		assertTrue(branch.startsWith(SipUtil.BRANCH_MAGIC_COOKIE));
		// Two calls in a row must give different IDs.
		assertNotEquals(branch, SipUtil.generateBranchId());
		// A Call-ID is digits, a colon, then the given text unchanged.
		assertTrue(SipUtil.getNewCallId("bob@h").matches("\\d+:bob@h"));

		SipURI uri = SipFactory.getInstance().createAddressFactory().createSipURI("bob", "example.org:5070");
		assertEquals("bob", SipUtil.getUserFromURI(uri));
		assertEquals("example.org", SipUtil.getHostFromURI(uri));
		assertEquals("sip:bob@example.org", SipUtil.buildSipUserAtHost(uri));
		assertEquals("bob", SipUtil.getUserFromURI("bob@example.org", 0));
		assertEquals("example.org", SipUtil.getHostFromURI("bob@example.org", 0));

		assertEquals("sip:bob@example.org", SipUtil.prepareURI("bob@example.org"));
		assertEquals("sip:bob@example.org", SipUtil.prepareURI("sip:bob@example.org"));
		assertTrue(SipUtil.isNull(null) && SipUtil.isNull(""));
		assertFalse(SipUtil.isNull("x"));
		// With a null second argument an application/sdp header must not match.
		assertFalse(SipUtil.matchesContent(
				SipFactory.getInstance().createHeaderFactory().createContentTypeHeader("application", "sdp"), null, "sdp"));
	}

	@Test
	public void branchIdsFromManyThreadsAreWellFormed() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<?>> runs = new ArrayList<Future<?>>();
		// Four tasks of 20000 IDs each, so 80000 IDs are checked against the pattern.
		for (int t = 0; t < 4; t++)
			runs.add(pool.submit(() -> {
				for (int i = 0; i < 20000; i++)
					assertTrue(SipUtil.generateBranchId().matches("z9hG4bK-independent-[0-9a-f]{32}"));
			}));
		for (Future<?> run : runs)
			run.get();
		pool.shutdown();
	}

	@Test
	public void digestWithoutQopIsTheHashOfHa1NonceAndHa2() throws Exception {
		ClientAuthenticationMethod digest = new DigestClientAuthenticationMethod();
		digest.initialize("testrealm@host.com", "Mufasa", "/dir/index.html",
				"dcd98b7102dd2f0e8b11d0f600bfb0c093", "Circle Of Life", "GET", null, "MD5");
		// RFC 2617's credentials, without its qop: MD5(HA1:nonce:HA2), computed with python hashlib
		assertEquals("670fd8c2df070c60b045671b8b24ff02", digest.generateResponse());
	}
}
