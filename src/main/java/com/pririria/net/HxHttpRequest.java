/*
 * Base for a single form POST run as a Runnable: a subclass supplies the URL, headers and form
 * parameters through the abstract getters and receives the decoded body in processContent. run
 * builds a fresh DefaultHttpClient with the instance's credentials and sends the request. It then
 * hands processContent the body on a 200, or null on any other status or exception, with isError
 * telling the two apart. cancel sets a volatile flag that run checks before starting, around the
 * network call and before the callback; once set, run ends with a CancellationException instead of
 * calling processContent.
 */
package com.pririria.net;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CancellationException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public abstract class HxHttpRequest implements Runnable {
	private static final String HX_NAME = "YOUR_SERVICE_USER";
	private static final String HX_PASS = "YOUR_API_KEY";
	/**
	 * Milliseconds: 30 s to connect, 15 s of socket silence before a read fails.
	 */
	private static final int TIMEOUT_CONNECTION = 30000;
	private static final int TIMEOUT_SOCKET = 15000;
	private static final String USER_AGENT = "Android";
	public static String TAG = "GeoMe";
	/**
	 * Codes for mRequestMethod; run builds a request object only for REQUEST_TYPE_POST.
	 */
	public static final int REQUEST_TYPE_GET = 0;
	public static final int REQUEST_TYPE_POST = 1;
	public static final int REQUEST_TYPE_PUT = 2;
	private int mRequestMethod = REQUEST_TYPE_POST;
	private String mServiceName = HX_NAME;
	private String mServicePass = HX_PASS;
	private String mUserAgent = USER_AGENT;
	private boolean mIsError = false;
	/**
	 * volatile so a cancel() from another thread is seen by the thread executing run().
	 */
	private volatile boolean mIsCancel = false;

	// Sends basic credentials up front instead of waiting for a 401 challenge.
	public HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

		@Override
		public void process(final org.apache.http.HttpRequest httpRequest,
				final HttpContext httpContext) throws HttpException,
				IOException {
			final AuthState authState = (AuthState) httpContext
					.getAttribute(ClientContext.TARGET_AUTH_STATE);
			final CredentialsProvider credsProvider = (CredentialsProvider) httpContext
					.getAttribute(ClientContext.CREDS_PROVIDER);
			final HttpHost targetHost = (HttpHost) httpContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			// Installs BasicScheme with the host's credentials when no scheme has been chosen yet,
			// so the first request already carries them.
			if (authState.getAuthScheme() == null) {
				final AuthScope authScope = new AuthScope(
						targetHost.getHostName(), targetHost.getPort());
				final Credentials creds = credsProvider
						.getCredentials(authScope);
				if (creds != null) {
					authState.setAuthScheme(new BasicScheme());
					authState.setCredentials(creds);
				}
			}
		}
	};

	/**
	 * Receives the body, or null when the status was not 200 or an exception was caught; check
	 * isError to tell an empty success from a failure.
	 */
	protected abstract void processContent(String content);

	protected abstract String getUrl();

	protected abstract Header[] getHeaders();

	protected abstract List<NameValuePair> getPostParameters();

	public String getUriSegament(final String url, final List<String> uris) {
		final StringBuilder sburl = new StringBuilder(url);
		final int size = uris.size();
		int i = 0;
		do {
			final String uri = uris.get(i);
			sburl.append("/").append(uri);
			i++;
		} while (i < size);

		return sburl.toString();
	}

	public String getUriSegament(final String url, final String method,
			final List<String> uris) {
		final StringBuilder sburl = new StringBuilder(url);
		sburl.append(method).append("/");
		final int size = uris.size();
		int i = 0;
		do {
			final String uri = uris.get(i);
			sburl.append(uri).append("/");
			i++;
		} while (i < size);

		return sburl.toString();
	}

	/**
	 * Only values pass through Uri.encode; q="a b" gives url+method+"?q=a%20b". & goes only
	 * between pairs, and an empty list throws at get(0).
	 */
	public String getUrlParameters(final String url, final String method,
			final List<NameValuePair> postData) {
		final StringBuilder sburl = new StringBuilder(url);
		sburl.append(method).append("?");
		final int size = postData.size();
		int i = 0;
		do {
			final NameValuePair nameValuePair = postData.get(i);
			sburl.append(nameValuePair.getName()).append("=")
					.append(Uri.encode(nameValuePair.getValue()));

			i++;
			if (i < size)
				sburl.append("&");
			else
				break;
		} while (i < size);

		return sburl.toString();
	}

	public String getUrlParameters(final List<NameValuePair> postData) {
		final StringBuilder sburl = new StringBuilder("?");
		final int size = postData.size();
		int i = 0;
		do {
			final NameValuePair nameValuePair = postData.get(i);
			sburl.append(nameValuePair.getName()).append("=")
					.append(Uri.encode(nameValuePair.getValue()));

			i++;
			if (i < size)
				sburl.append("&");
			else
				break;
		} while (i < size);

		return sburl.toString();
	}

	/**
	 * Uses this instance's own preemptiveAuth interceptor, inserted at index 0.
	 */
	public DefaultHttpClient getHttpClient(final String name, final String pass) {
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		final DefaultHttpClient httpClient = new DefaultHttpClient(
				httpParameters);
		if (name != null && pass != null) {
			final CredentialsProvider bcp = httpClient.getCredentialsProvider();
			final Credentials defaultcreds = new UsernamePasswordCredentials(
					name, pass);
			bcp.setCredentials(AuthScope.ANY, defaultcreds);
			httpClient.addRequestInterceptor(preemptiveAuth, 0);
		}

		return httpClient;
	}

	/**
	 * Only sets the flag; a request already blocked in execute is not interrupted, but run throws
	 * once it returns.
	 */
	public void cancel() {
		mIsCancel = true;
	}

	@Override
	public void run() {
		// Checked before any client is built, so a run cancelled beforehand makes no request.
		if (mIsCancel)
			throw new CancellationException();
		// Each run builds its own client and shuts it down at the end, so runs on several threads
		// never share a connection.
		final DefaultHttpClient client = getHttpClient(mServiceName, mServicePass);
		String content = null;
		// Cleared so a reused instance reports only this run's outcome.
		mIsError = false;
		final String url = getUrl();
		HttpEntityEnclosingRequestBase httpRequest = null;
		try {
			switch (mRequestMethod) {
			case REQUEST_TYPE_GET:
				break;
			case REQUEST_TYPE_POST:
				httpRequest = new HttpPost(new URI(url));
				break;
			case REQUEST_TYPE_PUT:
				break;
			}
			// Subclass headers are set before User-Agent, so mUserAgent replaces any User-Agent
			// they contain.
			final Header[] headers = getHeaders();
			if (headers != null) {
				httpRequest.setHeaders(headers);
			}
			final List<NameValuePair> parameters = getPostParameters();
			if (parameters != null) {
				Log.d(TAG, url + "PostParameters:" + parameters);
				httpRequest.setEntity(new UrlEncodedFormEntity(parameters,
						HTTP.UTF_8));
			}
			httpRequest.setHeader("User-Agent", mUserAgent);
			// A CancellationException thrown inside the try is caught below, which sets mIsError
			// and logs it; the check after finally then throws again, so the caller still sees the
			// cancellation.
			if (mIsCancel)
				throw new CancellationException();
			final HttpResponse httpResponse = client.execute(httpRequest);
			if (mIsCancel)
				throw new CancellationException();
			final int statusCode = httpResponse.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				// UTF-8 is used when the response declares no charset.
				content = EntityUtils.toString(httpResponse.getEntity(),
						HTTP.UTF_8);
				Log.d(TAG, url + "Response:" + content);
			} else {
				mIsError = true;
				Log.e(TAG,
						url + "StatusCode:"
								+ httpResponse.getStatusLine().getStatusCode());
			}
		} catch (final Exception e) {
			mIsError = true;
			Log.e(TAG, url + ":" + e.toString());
		} finally {
			client.getConnectionManager().shutdown();
		}
		// For a cancel() while execute blocks: the check after execute throws, the catch marks the
		// error, and this line throws again, so processContent is not called.
		if (mIsCancel)
			throw new CancellationException();
		processContent(content);
	}

	/**
	 * Read after run returns: true for a non-200 status, a caught exception, or a cancellation
	 * caught inside the request.
	 */
	public boolean isError() {
		return mIsError;
	}
}
