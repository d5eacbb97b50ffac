/*
 * Tests HxHttpRequest through Verify, a subclass that posts a fixed id-and-password form to a
 * given URL and keeps each body handed to processContent. The tests cover a normal post, a missing
 * endpoint, a request cancelled before it runs, and several requests on separate threads against a
 * local HttpServer that holds one path open. A last test compares the Authorization header that
 * HttpRequest.httpPost and hxHttpPost each send. Requests run either directly through run() or on
 * a thread that is joined before the results are read.
 */
package com.pririria.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.app.DrivingLoggerCN.AppTest;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HxHttpRequestTest extends AppTest {
	/**
	 * processContent appends to contents, so contents.get(0) is the first body delivered; the
	 * error test expects a null entry there.
	 */
	private static class Verify extends HxHttpRequest {
		final String url;
		final List<String> contents = new ArrayList<String>();

		Verify(String url) {
			this.url = url;
		}

		protected String getUrl() {
			return url;
		}

		protected Header[] getHeaders() {
			return null;
		}

		/**
		 * The form matches the account "poster1" with password "secret1", which the first test
		 * registers before it posts.
		 */
		protected List<NameValuePair> getPostParameters() {
			List<NameValuePair> form = new ArrayList<NameValuePair>();
			form.add(new BasicNameValuePair("id", "poster1"));
			form.add(new BasicNameValuePair("pw", "secret1"));
			return form;
		}

		protected void processContent(String content) {
			contents.add(content);
		}
	}

	@Test
	public void postsTheFormAndHandsOnTheBody() throws Exception {
		Request.sendUserReg(signUp(), "poster1", "secret1");
		Verify request = new Verify("http://api-main.example/DRAPI/drmgr/verify");
		// Joining ensures run has finished and that its write to contents is visible to this
		// thread before the body is asserted.
		Thread thread = new Thread(request);
		thread.start();
		thread.join();
		assertEquals("{\"ret\":1}", request.contents.get(0));
		assertFalse(request.isError());
	}

	@Test
	public void errorGivesNullAndCancelGivesNothing() {
		// This path is not served: processContent is still called, with null, and isError turns
		// true.
		Verify missing = new Verify("http://api-main.example/DRAPI/drmgr/nothing");
		missing.run();
		assertNull(missing.contents.get(0));
		assertTrue(missing.isError());

		Verify cancelled = new Verify("http://api-main.example/DRAPI/drmgr/verify");
		// Cancelled before it runs, the request must throw CancellationException from run and hand
		// nothing to processContent. If run returns normally, the test ends in the "not cancelled"
		// failure.
		cancelled.cancel();
		try {
			cancelled.run();
		} catch (CancellationException e) {
			assertTrue(cancelled.contents.isEmpty());
			return;
		}
		throw new AssertionError("not cancelled");
	}

	/** A server of the test's own on a free port, answering each request on its own thread. */
	private static HttpServer serve(HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Without an executor, HttpServer handles exchanges on its single dispatcher thread, so
		// the held /slow handlers would also hold up /fast. Port 0 above lets the system pick a
		// free port.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", handler);
		server.start();
		return server;
	}

	@Test
	public void tasksOnSeveralThreadsEachGetTheirAnswer() throws Exception {
		// asked reaches zero once both /slow posts are inside the server; answer is counted down
		// once to release both of them together.
		final CountDownLatch asked = new CountDownLatch(2), answer = new CountDownLatch(1);
		HttpServer server = serve(exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Only /slow waits for the release; an interrupt while waiting just lets the handler
			// answer early.
			if (path.equals("/slow")) {
				asked.countDown();
				try {
					answer.await();
				} catch (InterruptedException e) {
				}
			}
			// The body is the request path, so each caller can tell its own answer from another's.
			// Its byte count equals path.length() because the paths here are ASCII.
			exchange.sendResponseHeaders(200, path.length());
			exchange.getResponseBody().write(path.getBytes());
			exchange.close();
		});
		final String host = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			Verify slow = new Verify(host + "/slow");
			Thread task = new Thread(slow);
			final String[] posted = new String[1];
			// The result is kept in an array because a lambda cannot assign a local variable.
			Thread post = new Thread(() -> posted[0] = HttpRequest.httpPost(host + "/slow", null, null));
			task.start();
			post.start();
			// With both /slow posts held open, the /fast request through Verify and the direct
			// httpPost must still complete before the release below.
			asked.await();
			Verify fast = new Verify(host + "/fast");
			fast.run();
			assertEquals("/fast", HttpRequest.httpPost(host + "/fast", null, null));
			answer.countDown();
			task.join();
			post.join();
			assertEquals("/fast", fast.contents.get(0));
			assertEquals("/slow", slow.contents.get(0));
			assertEquals("/slow", posted[0]);
		} finally {
			// Counting down again in finally frees the held handlers if an assertion failed first,
			// so stop can close the server; a latch already at zero ignores the extra count.
			answer.countDown();
			server.stop(0);
		}
	}

	@Test
	public void onlyTheServicePostsCarryTheServiceCredentials() throws Exception {
		final List<String> authorizations = new ArrayList<String>();
		HttpServer server = serve(exchange -> {
			// String.valueOf turns an absent header into the text "null", which the first
			// assertion expects.
			authorizations.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
			// A length of -1 tells HttpServer that no body follows.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		try {
			HttpRequest.httpPost(url, null, null);
			HttpRequest.hxHttpPost(url, null, null);
			// The posts run one after another, so the entries are in call order: the plain post
			// sends no Authorization header, and the hx post sends Basic credentials.
			assertEquals("null", authorizations.get(0));
			assertTrue(authorizations.get(1).startsWith("Basic "));
		} finally {
			server.stop(0);
		}
	}
}
