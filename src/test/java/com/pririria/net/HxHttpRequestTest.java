package com.pririria.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pririria.app.DrivingLogger.api.request.Request;
import com.pririria.app.DrivingLoggerCN.AppTest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

public class HxHttpRequestTest extends AppTest {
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
		Thread thread = new Thread(request);
		thread.start();
		thread.join();
		assertEquals("{\"ret\":1}", request.contents.get(0));
		assertFalse(request.isError());
	}

	@Test
	public void errorGivesNullAndCancelGivesNothing() {
		Verify missing = new Verify("http://api-main.example/DRAPI/drmgr/nothing");
		missing.run();
		assertNull(missing.contents.get(0));
		assertTrue(missing.isError());

		Verify cancelled = new Verify("http://api-main.example/DRAPI/drmgr/verify");
		cancelled.cancel();
		try {
			cancelled.run();
		} catch (CancellationException e) {
			assertTrue(cancelled.contents.isEmpty());
			return;
		}
		throw new AssertionError("not cancelled");
	}
}
