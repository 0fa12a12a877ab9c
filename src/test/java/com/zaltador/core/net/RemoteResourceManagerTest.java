/*
 * Starts a loopback HttpServer before each test and stops it after, so every test gets a fresh
 * server on a free port. One handler answers by path and records each request's headers and body
 * into shared lists. The tests call RemoteResourceManager and RemoteXmlResourceManager against it
 * and check returned bodies, response codes, error flags and the headers that were sent. The
 * number of recorded requests is the number of attempts a call made, and assertFlags clears that
 * list so each check counts only requests made since the previous one.
 */
package com.zaltador.core.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

import org.apache.http.message.BasicHeader;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.sytabex.common.util.StreamUtil;

/**
 * A loopback server answers /status/{code} with that code and an empty body, /echo with the
 * request body, and /error with an ErrorResponse body and 400. It records each request.
 */
public class RemoteResourceManagerTest {

	/**
	 * The body /error sends with a 400; errorBodyIsParsedElseUnknown expects E42, Bad key and The
	 * key is not known back from it.
	 */
	static final String ERROR_XML = "<?xml version=\"1.0\"?><ErrorResponse><errorCode>E42</errorCode>"
			+ "<shortMessage>Bad key</shortMessage><longMessage>The key is not known</longMessage></ErrorResponse>";

	private HttpServer server;
	private String base;
	/**
	 * The server's dispatch thread writes these lists and the test thread reads them, so they use
	 * a list type that takes concurrent use.
	 */
	private final List<Headers> requests = new CopyOnWriteArrayList<Headers>();
	private final List<byte[]> bodies = new CopyOnWriteArrayList<byte[]>();

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the OS choose a free port and backlog 0 takes the system default, so
		// parallel runs do not collide on a fixed port.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		// Built from the port actually bound, which is only known after create.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		// Headers are recorded before any reply, so a request counts as an attempt even when its
		// status is an error.
		requests.add(ex.getRequestHeaders());
		// The body is read fully so /echo can send it back byte for byte.
		byte[] in = StreamUtil.readFully(ex.getRequestBody());
		bodies.add(in);
		String path = ex.getRequestURI().getPath();
		byte[] out = new byte[0];
		int code = 200;
		if (path.startsWith("/status/")) {
			// Drops the 8 characters of "/status/", so /status/503 replies with 503 and an empty
			// body.
			code = Integer.parseInt(path.substring(8));
		} else if (path.equals("/error")) {
			code = 400;
			out = ERROR_XML.getBytes("UTF-8");
		} else if (path.equals("/gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write("<?xml version=\"1.0\"?><ok/>".getBytes("UTF-8"));
			gz.close();
			out = bos.toByteArray();
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
		} else {
			out = in;
		}
		// For this server a length of 0 means chunked and -1 means no body, so an empty reply is
		// sent as -1.
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	/**
	 * Checks the attempt count and both flags, then clears the requests so the next check counts
	 * from zero.
	 */
	private void assertFlags(RemoteResourceManager m, int attempts, boolean error, boolean hardError) {
		assertEquals("attempts", attempts, requests.size());
		assertEquals("error", error, m.isError());
		assertEquals("hardError", hardError, m.isHardError());
		requests.clear();
	}

	@Test
	public void getPostPutReturnTheBody() throws IOException {
		RemoteResourceManager m = new RemoteResourceManager();
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6 }, m.post(base + "/echo", new byte[] { 1, 2, 3, 4, 5, 6 }));
		assertFlags(m, 1, false, false);
		assertEquals("<?xml version=\"1.0\"?><a/>", new String(m.put(base + "/echo", "<?xml version=\"1.0\"?><a/>"), "UTF-8"));
		// The é must arrive as its UTF-8 bytes for the echo to decode back to the same string.
		assertEquals("ab\u00e9", new String(m.post(base + "/echo", "ab\u00e9"), "UTF-8"));
		assertEquals(200, m.getResponseCode());
		// Two attempts: the put and this post, since the last clear.
		assertFlags(m, 2, false, false);
	}

	@Test
	public void statusRulesRetrySoftAndHardErrors() throws IOException {
		RemoteResourceManager m = new RemoteResourceManager();
		// With the default settings a 500 is tried 3 times and leaves a soft error.
		assertNull(m.get(base + "/status/500"));
		assertFlags(m, 3, true, false);
		// With two attempts allowed, the 503 and the 302 are each tried twice.
		m.setMaxAttempts(2);
		assertNull(m.post(base + "/status/503", new byte[] { 1 }));
		assertFlags(m, 2, true, false);
		assertNull(m.put(base + "/status/302", "x"));
		assertFlags(m, 2, true, false);

		// A 403 is an error but is not retried, and it is not a hard error, for all three methods.
		assertNull(m.get(base + "/status/403"));
		assertFlags(m, 1, true, false);
		assertNull(m.post(base + "/status/403", "x"));
		assertFlags(m, 1, true, false);
		assertNull(m.put(base + "/status/403", "x"));
		assertFlags(m, 1, true, false);

		// 404 and 400 stop after one attempt and set the hard error flag.
		assertNull(m.get(base + "/status/404"));
		assertFlags(m, 1, true, true);
		assertNull(m.post(base + "/status/400", "x"));
		assertFlags(m, 1, true, true);
		assertNull(m.put(base + "/status/404", "x"));
		assertFlags(m, 1, true, true);

		// A 2xx reply with an empty body returns null without setting either flag.
		assertNull(m.get(base + "/status/202"));
		assertFlags(m, 1, false, false);
		assertNull(m.post(base + "/status/201", "x"));
		assertFlags(m, 1, false, false);
		assertNull(m.put(base + "/status/200", "x"));
		assertFlags(m, 1, false, false);

		// With zero attempts allowed no request is sent at all, and both flags are set.
		m.setMaxAttempts(0);
		assertNull(m.get(base + "/status/200"));
		assertFlags(m, 0, true, true);
	}

	@Test
	public void xmlManagerSendsAcceptGzipAuthAndUserAgentAndUnzips() throws IOException {
		RemoteXmlResourceManager m = new RemoteXmlResourceManager();
		m.setAuthToken("key-1");
		UserAgentRequestHandler ua = new UserAgentRequestHandler();
		ua.setUserAgent("datalogger-test/2");
		m.setUserAgentHandler(ua);
		// This extra handler runs on each request and adds its own header next to the manager's.
		m.addHandler((request, context) -> request.addHeader(new BasicHeader("X-Extra", "1")));

		// The manager must unzip the gzipped reply and return the plain XML.
		assertEquals("<?xml version=\"1.0\"?><ok/>", new String(m.get(base + "/gzip"), "UTF-8"));
		Headers h = requests.get(0);
		assertEquals("application/xml", h.getFirst("Accept"));
		assertEquals("gzip", h.getFirst("Accept-Encoding"));
		assertEquals("key-1", h.getFirst("X-Auth-Token"));
		assertEquals("datalogger-test/2", h.getFirst("User-Agent"));
		assertEquals("1", h.getFirst("X-Extra"));

		// With gzip, the token and the user agent handler turned off, Accept-Encoding and
		// X-Auth-Token are no longer sent, while Accept stays.
		m.setGzipEncoding(false);
		m.setAuthToken(null);
		m.setUserAgentHandler(null);
		m.put(base + "/echo", "<a/>");
		h = requests.get(1);
		assertEquals("application/xml", h.getFirst("Accept"));
		assertTrue(h.getFirst("Content-Type").startsWith("application/xml"));
		assertNull(h.getFirst("Accept-Encoding"));
		assertNull(h.getFirst("X-Auth-Token"));

		// No request list is cleared in this test, so the indexes keep counting: a plain manager
		// sends no Accept, while the XML manager's post sends Accept and an XML Content-Type.
		new RemoteResourceManager().get(base + "/echo");
		assertNull(requests.get(2).getFirst("Accept"));
		m.post(base + "/echo", "<a/>");
		assertEquals("application/xml", requests.get(3).getFirst("Accept"));
		assertTrue(requests.get(3).getFirst("Content-Type").startsWith("application/xml"));
	}

	@Test
	public void errorBodyIsParsedElseUnknown() throws IOException {
		RemoteResourceManager m = new RemoteResourceManager();
		// Even with a 400 status the reply body is returned, so it can be parsed.
		byte[] body = m.get(base + "/error");
		assertEquals(400, m.getResponseCode());
		ErrorResponse e = m.parseErrorResponse(body);
		assertEquals("E42", e.getErrorCode());
		assertEquals("Bad key", e.getShortMessage());
		assertEquals("The key is not known", e.getLongMessage());

		// An HTML body and plain text both yield "Unknown" in all three fields instead of an
		// exception.
		for (String bad : new String[] { "<html>Service down</html>", "not xml" }) {
			e = m.parseErrorResponse(bad.getBytes("UTF-8"));
			assertEquals("Unknown", e.getErrorCode());
			assertEquals("Unknown", e.getShortMessage());
			assertEquals("Unknown", e.getLongMessage());
		}
	}
}
