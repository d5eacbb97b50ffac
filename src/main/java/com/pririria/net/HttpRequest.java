/*
 * Static helpers that send GET or form-encoded POST requests and return the response body as a
 * string, plus helpers that build path-style and query-string URLs. Each request method gets a new
 * DefaultHttpClient from getHttpClient for every attempt. That client has fixed timeouts and, when
 * a name and password are both given, basic credentials for any host, which the shared
 * preemptiveAuth interceptor attaches to the first request. The hx variants pass the class's fixed
 * service credentials; the plain variants pass null and send none. Errors inside an attempt are
 * logged, not thrown, and the empty string is returned when no attempt gets a 200.
 */
package com.pririria.net;

import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.net.URI;
import java.util.List;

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
import org.apache.http.client.methods.HttpGet;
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

public class HttpRequest {
	private static final String HX_NAME = "YOUR_SERVICE_USER";
	private static final String HX_PASS = "YOUR_API_KEY";
	/**
	 * Milliseconds: 3 s to open a connection, then 30 s of socket silence before a read fails.
	 */
	private static final int TIMEOUT_CONNECTION = 3000;
	private static final int TIMEOUT_SOCKET = 30000;
	// Sends basic credentials up front instead of waiting for a 401 challenge.
	public static HttpRequestInterceptor preemptiveAuth = new HttpRequestInterceptor() {

		@Override
		public void process(final org.apache.http.HttpRequest httpRequest,
				final HttpContext httpContext) throws HttpException,
				IOException {
			// These three attributes are the ones the client puts in the execution context for the
			// request being sent.
			final AuthState authState = (AuthState) httpContext
					.getAttribute(ClientContext.TARGET_AUTH_STATE);
			final CredentialsProvider credsProvider = (CredentialsProvider) httpContext
					.getAttribute(ClientContext.CREDS_PROVIDER);
			final HttpHost targetHost = (HttpHost) httpContext
					.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			// Acts only when no scheme has been chosen yet. The AuthScope.ANY credentials set in
			// getHttpClient match this host and port, so a BasicScheme is installed and the first
			// attempt carries them; with no credentials registered the request passes unchanged.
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
	 * A null name and password make getHttpClient skip the credentials and the interceptor.
	 */
	public static String httpGet(final String url) {
		return httpGet(url, null, null);
	}

	public static String hxHttpGet(final String url) {
		return httpGet(url, HX_NAME, HX_PASS);
	}

	public static String httpGet(final String url, final String name,
			final String pass) {
		String response = "";
		final int retry = 3;
		// retry is 3 and the bound is inclusive, so up to four attempts are made, and only an
		// exception leads to another one.
		for (int i = 0; i <= retry; i++) {
			// A new client per attempt; the finally block shuts its connection manager down on
			// every exit, including the breaks.
			final DefaultHttpClient httpClient = getHttpClient(name, pass);
			try {
				final HttpGet httpGet = new HttpGet(new URI(url));
				httpGet.setHeader("User-Agent", "Android");
				final HttpResponse httpResponse = httpClient.execute(httpGet);
				final int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				// A non-200 status ends the loop without retrying and leaves response as "", so a
				// 404 on the first attempt returns "" after a single request.
				if (statusCode == HttpStatus.SC_OK) {
					// Decoded with the charset from the response's Content-Type, or the library
					// default when none is declared.
					response = EntityUtils.toString(httpResponse.getEntity());
				} else {
					break;
				}
				break;
			} catch (final Exception e) {
				Log.e("news http error", e.toString());
			} finally {
				httpClient.getConnectionManager().shutdown();
			}

		}
		return response;
	}

	public static String httpPost(final String url, final Header[] headers,
			final List<NameValuePair> postData) {
		return httpPost(url, null, null, headers, postData);
	}

	public static String hxHttpPost(final String url, final Header[] headers,
			final List<NameValuePair> postData) {
		return httpPost(url, HX_NAME, HX_PASS, headers, postData);
	}

	/**
	 * Same contract as httpGet, with a fresh client for each attempt in the same way.
	 */
	public static String httpPost(final String url, final String name,
			final String pass, final Header[] headers,
			final List<NameValuePair> postData) {
		String response = "";
		final int retry = 3;
		for (int i = 0; i <= retry; i++) {
			final DefaultHttpClient client = getHttpClient(name, pass);
			try {
				final HttpPost httpPost = new HttpPost(new URI(url));
				// Caller headers go on first, so the User-Agent set below replaces any User-Agent
				// the caller passed.
				if (headers != null) {
					httpPost.setHeaders(headers);
				}
				if (postData != null) {
					// Form body in application/x-www-form-urlencoded UTF-8; with null postData the
					// POST is sent without a body.
					httpPost.setEntity(new UrlEncodedFormEntity(postData,
							HTTP.UTF_8));
				}
				httpPost.setHeader("User-Agent", "Android");
				final HttpResponse httpResponse = client.execute(httpPost);
				final int statusCode = httpResponse.getStatusLine()
						.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					response = EntityUtils.toString(httpResponse.getEntity());
				} else {
					break;
				}
				break;
			} catch (final Exception e) {
				Log.e("http post error", e.toString());
			} finally {
				client.getConnectionManager().shutdown();
			}

		}
		return response;
	}

	public static String gerUriSegament(final String url, final String method,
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
	 * Only values go through Uri.encode; names are copied as they are. Pairs q="a b" and n="1"
	 * give url+method+"?q=a%20b&n=1". An empty list throws at get(0).
	 */
	public static String getParameters(final String url, final String method,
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
			// The separator is added only when another pair follows, so no trailing & is left.
			if (i < size)
				sburl.append("&");
			else
				break;
		} while (i < size);

		return sburl.toString();
	}

	/**
	 * Builds just the "?"-prefixed query part, with the same encoding and empty-list behaviour as
	 * the three-argument form.
	 */
	public static String getParameters(final List<NameValuePair> postData) {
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

	public static DefaultHttpClient getHxHttpClient() {
		return getHttpClient(HX_NAME, HX_PASS);
	}

	public static DefaultHttpClient getHttpClient(final String name,
			final String pass) {
		// Timeouts are set in the params given to the constructor, so they apply to every request
		// this client makes.
		final HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
		final DefaultHttpClient httpClient = new DefaultHttpClient(
				httpParameters);
		// Credentials are registered only when both values are non-null, and AuthScope.ANY offers
		// them to every host. The interceptor goes in at index 0 so the auth state is filled
		// before the client's own interceptors build the headers.
		if (name != null && pass != null) {
			final CredentialsProvider bcp = httpClient.getCredentialsProvider();
			final Credentials defaultcreds = new UsernamePasswordCredentials(
					name, pass);
			bcp.setCredentials(AuthScope.ANY, defaultcreds);
			httpClient.addRequestInterceptor(preemptiveAuth, 0);
		}

		return httpClient;
	}

}
