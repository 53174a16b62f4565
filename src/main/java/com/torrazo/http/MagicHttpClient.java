/*
 * Sends HTTP requests through the application's shared HttpTransport and returns the response
 * bodies. getContent picks GET or POST with chooseMethod, decides whether to flag the payload as
 * compressed, then calls sendWithRetries. sendWithRetries builds the request, adds session,
 * compression, extra and cookie headers in addRequestHeaders, executes it, and retries failures
 * within the HttpSessionHub timeout. After each response, getContent stores the headers, forwards
 * the session counter header, and reports byte counts and the response to the HttpSessionHub
 * listeners. Cookies gathered by loadCookies go out with every request, and the compression mode
 * is static, so all instances share it.
 */
package com.torrazo.http;

import android.util.SparseArray;
import android.util.Xml;

import com.prirara.java.elemnts.Holder;
import com.prirara.java.elemnts.HttpTransport;
import com.prirara.java.elemnts.NameValueList;
import com.prirara.java.elemnts.StringHelper;
import com.torrazo.core.CoreApplication;
import com.torrazo.support.DateText;
import com.torrazo.support.Logger;
import com.torrazo.support.MiscUtils;
import com.torrazo.support.Network;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MagicHttpClient {

	/**
	 * Request kinds; during construction each constant registers its numeric code in a lookup
	 * table.
	 */
	public enum HttpMethod
	{
		UNDEFINED(0),
		GET (1),
		POST(2),
		HEAD(3);
		
		private static SparseArray<HttpMethod> lookupTable;
		
		/**
		 * Creates the table lazily because enum constants are built before other static
		 * initialisation runs; lookupTable has no initializer, so the table the constructors fill
		 * is not reset afterwards.
		 */
		private static SparseArray<HttpMethod> getLookupTable()
		{
			if (lookupTable == null)
			{
				synchronized (HttpMethod.class)
				{
					if (lookupTable == null)
						lookupTable = new SparseArray<HttpMethod>();
				}
			}
			return lookupTable;
		}

		private int code;
		
		private HttpMethod(int code)
		{
			this.code = code;
			getLookupTable().put(code, this);
		}
		
	}
	
	
	/**
	 * Name/value pair sent in the Cookie header; clone and copy return a new entry holding the
	 * same name and value strings.
	 */
	public final class CookieEntry {

		private String name;
		private String value;
		
		@Override
		public Object clone(){
			return this.copy();
		}
		
		public CookieEntry(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public CookieEntry() {
		}

	


		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}

		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}

		public CookieEntry copy(){
			CookieEntry clsCopy = new CookieEntry();
			clsCopy.name = name;
			clsCopy.value = value;
			return clsCopy;
		}
	}
	
	/**
	 * Upper bound on a GET URL, counting the appended '?' and query; longer string payloads are
	 * sent by POST instead.
	 */
	private int maxUrlLength = 2048;
	private ArrayList<CookieEntry> cookies;
	private ErrorListener authHandler;
	/**
	 * Shared by all instances and reset to "NONE" by each constructor; the value may carry a
	 * threshold after '>', which getContent parses.
	 */
	private static String compressionMode ;
	

	/**
	 * @return the authHandler
	 */
	public ErrorListener getAuthHandler() {
		return authHandler;
	}

	/**
	 * @param authHandler the authHandler to set
	 */
	public void setAuthHandler(ErrorListener authHandler) {
		this.authHandler = authHandler;
	}

	/**
	 * Headers that addRequestHeaders adds to every request; setExtraHeader fills this list.
	 */
	private NameValueList extraHeaders = new NameValueList();;
	/**
	 * Headers of the most recent response seen by getContent, overwritten on each pass.
	 */
	private Header[] lastResponseHeaders = null;
	private final HashMap<String,Object> sessionValues = new HashMap<String,Object>();

	private ArrayList<Object> persistentCookies;


	Object lock;
	
	public MagicHttpClient(){
		compressionMode = "NONE";
		persistentCookies = new ArrayList<Object>();
		setAuthHandler( null);
		loadSavedCookies();
		this.lock = new Object();
	}

	/**
	 * Adds an RsaAuthenticationCookies entry built from the text the hub resolves for
	 * "RSACookies", but only when that text is non-null and not blank.
	 */
	private void loadSavedCookies()
	{
		String cookieText = HttpSessionHub.resolveUrl ("RSACookies");

		if (!com.prirara.java.elemnts.StringHelper.isNullOrEmpty(cookieText)
				&& !StringHelper.isNullOrEmpty(cookieText.trim()))
				persistentCookies.add(new RsaAuthenticationCookies(cookieText));
		}

	private boolean handleSpecialResponse(HttpResponse response, String requestUrl) {
		
		return false;
	}

	/**
	 * Reads cookies from the text after "cookies=" in loginUrl, or from the whole string if that
	 * marker is absent. Pairs are split on ','; empty parts are kept by the split and then skipped
	 * as blank. Each pair must split on '=' into exactly two parts, so a value containing '='
	 * trips the assertion. For example, "x?cookies=a=1,b=2," yields a=1 and b=2.
	 */
	public final void loadCookies (String loginUrl)
	{
		MiscUtils.assertTrue (loginUrl != null);

		int startCookiesData = loginUrl.indexOf ("cookies=") > -1 ?
				loginUrl.indexOf ("cookies=") + "cookies=".length() : 0;

		MiscUtils.assertTrue (startCookiesData > -1);

		String cookiesData = loginUrl.substring (startCookiesData);
		char[] s = { ',' };
		char[] s1 = { '=' };
		
		
		String []pairsList = cookiesData.split (Pattern.quote(String.valueOf(s)), -1);
		
		// The list is created on the first call only, so later calls merge into it.
		if (cookies == null)
				cookies = new ArrayList<CookieEntry>(pairsList.length);

		for (String pair : pairsList)
		{
			if (StringHelper.isNullOrEmpty(pair.trim()))
					continue;
			String[] nameAndVal = pair.split (Pattern.quote(String.valueOf(s1)), -1);
			MiscUtils.assertTrue (nameAndVal.length == 2);
			putCookie (new CookieEntry(nameAndVal[0], nameAndVal[1]));
		}
	}

	private int indexOfCookie(String name)
	{
		for (int i = 0; i < cookies.size(); i++) 
			if (name.equals(cookies.get(i).getName()))
				return i;
		return -1;
	}

	/**
	 * Replaces any entry with the same name, which also moves that cookie to the end of the list
	 * and so to the end of the Cookie header. Requires cookies to be non-null, which loadCookies
	 * ensures.
	 */
	private void putCookie (CookieEntry cookie)
	{
		int i = indexOfCookie(cookie.getName());
		if (i > -1)
			cookies.remove (i);
		cookies.add (cookie);
		}

	/**
	 * Any content type forces POST and leaves the URL as it is, and null data gives GET. Otherwise
	 * data must be a String and is appended as a query if it fits: a 40-character URL with 100
	 * characters of data gives 40 + 1 + 100 = 141 ≤ 2048, so the holder's URL becomes url?data and
	 * GET is used. Past 2048 the data is posted instead. HEAD is never chosen here.
	 */
	private HttpMethod chooseMethod(Object data, String contentType, Holder<String> holderUrl) 
	{
		HttpMethod result = HttpMethod.UNDEFINED;

		if (contentType != null)
			result = HttpMethod.POST;
		else if (data == null)
			result = HttpMethod.GET;
		else
		{
			MiscUtils.assertTrue(data instanceof String);

			String s = data instanceof String ? (String)data : null;

			if (holderUrl.value.length() + 1 + s.length() <= maxUrlLength)
			{
				holderUrl.value += "?" + s;
				result = HttpMethod.GET;
			}
			else
				result = HttpMethod.POST;
		}

		MiscUtils.assertTrue (result != HttpMethod.UNDEFINED);

		return result;
	}
	
	
	/**
	 * getContent - get content according to URL
	 * 
	 * @param urlTmp -
	 *            url
	 * @param data -
	 *            data
	 * @param contentType -
	 *            content Type
	 * @param isIterative -
	 *            is Iterative
	 * @return the response body
	 */
	public final  byte[] getContent(String urlTmp, Object data, 
			String contentType, boolean isIterative)
	{
		// The holder lets chooseMethod append the query string to the URL used below.
		Holder<String> holderUrl = new Holder<String>(urlTmp);
		HttpMethod method = chooseMethod(data, contentType, holderUrl);
		String url = holderUrl.value;
		byte[] body = null;
		
		try
		{
			// A mode such as "X>1024" splits into the mode "X" and a threshold of 1024; without
			// '>' the threshold stays 3072. Short.parseShort limits the threshold to 32767 and
			// throws on non-numeric text.
			String method2 = getCompressionMode();
			double level = 3 * 1024; // default value
			if (method2.indexOf('>') >= 0)
			{
				String[] mamCompr = method2.split("[>]", -1);
				method2 = mamCompr[0];
				level = Short.parseShort(mamCompr[1]);
			}
			// Compression is flagged only when the mode is not "NONE" and the data reaches the
			// threshold; lengthOf counts characters for strings, so a 3072-character string
			// qualifies under the default.
			boolean compress = method2.compareToIgnoreCase("NONE") != 0
					&&  
							data != null
						&& lengthOf(data) >= level;

			// Counts payload characters or array bytes rather than encoded bytes; this value and
			// read go to the transfer listener.
			long written = data != null ? lengthOf(data) : 0;
			long read = 0;
			byte[] bodyFinal = null;
			boolean isNewlyAuthenticated = false;
			// Repeats the exchange while handleSpecialResponse succeeds on alternate passes. Its
			// first success sets isNewlyAuthenticated and loops, and a second consecutive success
			// clears the flag and stops. A non-empty body without success stops the loop, while a
			// null or empty body leaves the flag unchanged.
			do
			{
				Holder<byte[]> holderBody = new Holder<byte[]>(bodyFinal);
				HttpResponse response = sendWithRetries(url, data, contentType, method, compress, isIterative, holderBody);
				body = holderBody.value;

				if (response != null)
				{
					lastResponseHeaders = response.getAllHeaders();

					if (response.getAllHeaders().length > 0)
					{
						Logger.getInstance().logServer("Incoming Headers : " + 
								formatHeaders(response.getAllHeaders(),true) , 
									new Object[0]);
					}

					
					String val = null;
					if (response != null)
					{
						// The server's next session counter is parsed as a long and passed to the
						// hub; non-numeric text throws NumberFormatException, which the outer
						// catch logs and rethrows.
						Header header = response.getFirstHeader("MgxpaNextSessionCounter"); 
						if (header != null)
								{
							val = header.getValue();
								}
							}
					if (val != null)
						HttpSessionHub.notifySessionCounter(Long.parseLong(val));

					if (body != null)
					{
						read = body.length;
						if (body.length > 0)
						{
							Header header = response.getFirstHeader("MgxpaCompressedMessage");
							if (header != null && header.getValue().equalsIgnoreCase("Y"))
							{
							}
							
							if(handleSpecialResponse(response,url))
							{
								if(!isNewlyAuthenticated)
									isNewlyAuthenticated = true;
								else
									isNewlyAuthenticated = false;
								
								Logger.getInstance().logServerMessages("HttpClient.getContent(): AttemptSpecialHandling() succeeded, isNewlyAuthenticated = " + isNewlyAuthenticated, new Object[0]);
							}
							else
							{
								isNewlyAuthenticated = false;
								Logger.getInstance().logServer("HttpClient.getContent(): AttemptSpecialHandling(): No handler found or handler failed, isNewlyAuthenticated = " + false, new Object[0]);
							}
						}
					}

					// Reported only when a response object exists; read stays 0 when the body is
					// null.
					HttpSessionHub.notifyTransfer(written, read);
					HttpSessionHub.notifyResponse(response);
				}
				bodyFinal = body;
			}
			while (isNewlyAuthenticated);

		}
		catch(Exception e)
		{
			// Logged here, then rethrown unchanged to the caller.
			Logger.getInstance().warningFromException(e);
			throw e;
		}

		// A missing body becomes an empty array; otherwise the caller gets a fresh copy, separate
		// from the array the transport returned.
		if (body == null)
			return new byte[0];
		byte[] retVal = new byte[body.length];
		for(int ii =0;ii<body.length;ii++){
			retVal[ii] = body[ii];
		}
		return retVal;
	}

	/**
	 * Byte arrays report their byte count; anything else must be a String and reports its char
	 * count, so a non-ASCII string reports fewer units than its UTF-8 encoding.
	 */
	public static int lengthOf(Object data)
	{
		if(data instanceof byte[])
			return ((byte[]) data).length;

		MiscUtils.assertTrue(data instanceof String);
		return ((String) data).length();
	} 
	
	/**
	 * Strings are encoded as UTF-8, and byte arrays are passed through as the same array.
	 */
	private byte[] toBytes(Object data) throws UnsupportedEncodingException
	{
		return data instanceof byte[]
		                             ? (byte[]) data
		                                  : ((String) data).getBytes(Xml.Encoding.UTF_8.toString());
	}
	
	
	

	/**
	 * Performs one logical request with retries. Each attempt builds fresh POST, GET and HEAD
	 * objects with the timeout and identical headers, then keeps the one that matches method. Only
	 * an HttpStatusException can lead to a retry; every other exception is rethrown at once.
	 */
	private HttpResponse sendWithRetries(String url, Object data, String contentType,
			MagicHttpClient.HttpMethod method, boolean compress, 
			boolean isIterative, Holder<byte[]> body) 
	{

		HttpResponse response = null;

		// startTime anchors the retry window; it is reset only when the auth handler confirms a
		// retry.
		long startTime = MiscUtils.currentTimeOffset();
		int timeout = HttpSessionHub.getTimeout();

		// make sure we reset output holders
		    body.value = null;

		String sessionId = HttpSessionHub.getSessionId();
		HttpRequest request = null;
		for (short attempt = 1;;attempt++)
		{
			boolean retry = true;

			HttpTransport tsport = CoreApplication.getInstance().g_HttpRequester;

			try
			{
				// A missing network is raised as status 101 with retry disabled, so the generic
				// branch below rethrows it instead of sleeping and retrying.
				if(!Network.isAvailable())
				{
					retry = false;
					throw new HttpStatusException("Network unavailable", 101);
				}

				HttpPost httpRequestPost = new HttpPost(url);
				HttpGet httpRequestGet = new HttpGet(url);
				HttpHead httpRequestHead = new HttpHead(url);

				HttpParams params1 = httpRequestPost.getParams();
				HttpParams params2 = httpRequestGet.getParams();
				HttpParams params3 = httpRequestHead.getParams();

				HttpConnectionParams.setConnectionTimeout(params1, timeout);
				HttpConnectionParams.setConnectionTimeout(params2, timeout);
				HttpConnectionParams.setConnectionTimeout(params3, timeout);

				Holder<HttpPost> holderhttpRequestPost = new Holder<HttpPost>(httpRequestPost);
				Holder<HttpGet> holderhttpRequestGet = new Holder<HttpGet>(httpRequestGet);
				Holder<HttpHead> holderhttpRequestHead = new Holder<HttpHead>(httpRequestHead);

				addRequestHeaders(sessionId, getCompressionMode(), compress, holderhttpRequestPost, holderhttpRequestGet, holderhttpRequestHead);

				httpRequestPost = holderhttpRequestPost.value;
				httpRequestGet = holderhttpRequestGet.value;
				httpRequestHead = holderhttpRequestHead.value;

				if (method == HttpMethod.POST)	 {request = httpRequestPost;}
				if (method == HttpMethod.GET)	 {request = httpRequestGet;}
				if (method == HttpMethod.HEAD) 	 {request = httpRequestHead;}

				if(Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)
				{
					Logger.getInstance().logRia(Logger.MessageDirection.MESSAGE_LEAVING, HttpSessionHub.getUserAgent(), 
							HttpSessionHub.getElapsed(),sessionId, HttpSessionHub.isConnected() ? "-" : 
								((HttpRequestBase)request).getURI().getHost(), 0L, 303, 
							request.getAllHeaders(),request instanceof HttpGet && ((HttpRequestBase)request).getURI().getQuery() != null ? ((HttpRequestBase)request).getURI().getQuery().length() -1 : -1L);
				}

				long timeTaken = MiscUtils.currentTimeOffset();

				// verifyProxy throws a plain Exception whenever http.proxyHost is set; that is not
				// an HttpStatusException, so it is rethrown without retrying.
				verifyProxy(request, url);
				prepareRequest(request, url);

				Logger.getInstance().logServer("Accessing (method: '{0}'): '{1}'", method, url);

				// Only POST carries the payload, encoded by toBytes; for GET, chooseMethod has
				// already moved any data into the URL.
				if (method == HttpMethod.POST)
				{
					((HttpPost)request).setEntity(new ByteArrayEntity(toBytes(data)));

					if (contentType != null)
							{
						((HttpPost)request).setHeader("Content-Type", contentType);
							}
						}
						
				if(request != null && request.getAllHeaders().length > 0)
				{
					Logger.getInstance().logServer("Outgoing Headers : " + 
							formatHeaders(request.getAllHeaders(),false) , 
								new Object[0]);
				}

				tsport.execute((HttpUriRequest)request, method);

				// The body is taken from the shared transport and its field is cleared, so the
				// next request there starts without it.
				body.value =  tsport.responseBody;
				tsport.responseBody = null;

				response = tsport.getResponse();

				timeTaken = MiscUtils.currentTimeOffset() - timeTaken;
				if(Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)
				{
					Logger.getInstance().logRia(Logger.MessageDirection.MESSAGE_ENTERING, HttpSessionHub.getUserAgent(), 
							HttpSessionHub.getElapsed(),sessionId, HttpSessionHub.isConnected() ? "-" : ((HttpRequestBase)request).getURI().getHost(), 
							timeTaken, response.getStatusLine().getStatusCode(), response.getAllHeaders(), response.getEntity().getContentLength());
				}

				if (attempt > 1)
				{
					Logger.getInstance().logServer("Succeeded after %d attempts ...", attempt);
				}
				break;
			}
			catch(Exception e)
			{
				if (e instanceof HttpStatusException)
				{
					if(Logger.getInstance().getLevel() == Logger.LogLevel.BASIC)
					{
						Logger.getInstance().logRiaResponse(String.valueOf(HttpSessionHub.getUserAgent()), HttpSessionHub.getElapsed(),
								sessionId, HttpSessionHub.isConnected() ? "-" : ((HttpRequestBase)request).getURI().getHost(), e);
					}
					else
					{
						Logger.getInstance().warningFromException(e);
					}
					
					// 401 and 407 responses are not retried: after logging they fall through to
					// the rethrow below.
					if(tsport.getResponse() != null && isAuthRequired(tsport.getResponse()))
					{
						Logger.getInstance().logServer("Authentication required", new Object[0]);
					}
					else	if (isProxyFailure((HttpStatusException) e, tsport))
					{
						// A proxy failure is retried after sleeping a tenth of the timeout, as
						// long as the time since startTime is within the timeout; once past it,
						// the failure is rethrown.
						if (MiscUtils.currentTimeOffset() - startTime <= timeout)
						{
							try
							{
								Thread.sleep (timeout / 10);
							}
							catch (InterruptedException e1)
							{
								e1.printStackTrace();
							}

							continue;
						}
					}
					else
					{
						// Generic retry: sleeps timeout / 10 as long as the elapsed time plus that
						// sleep stays within the timeout. With the 5000 ms default, each wait is
						// 500 ms and retrying stops once elapsed + 500 exceeds 5000, so failures
						// that return at once get nine retries.
						int sleepTimeMs = timeout / 10;
						long elapsed = MiscUtils.currentTimeOffset() - startTime + sleepTimeMs;

						// timeOut is in ms
						if (retry &&
									elapsed <= timeout)
							{
							try
									{
								Thread.sleep(sleepTimeMs);
									}
								catch (InterruptedException e1)
									{
								e1.printStackTrace();
									}
								Logger.getInstance().warning(String.format("Retrying %s : elapsed time {%d}ms out of {%d}ms", url, elapsed,  timeout ));
							continue;
						}

						Logger.getInstance().warning(String.format("{%s} : http timeout {%d:N0}ms expired", url, timeout));
						// Once the window has expired on an iterative call, the auth handler is
						// told of the error; if it then reports ready, the window restarts and the
						// request is tried again.
						if (isIterative && getAuthHandler() != null)
						{
							getAuthHandler().onError(url,e);
							if (getAuthHandler().isReady())
							{
								Logger.getInstance().logServer("Retrying {0}, confirmed by user ...", url);
								startTime = MiscUtils.currentTimeOffset(); // reset
															// time
															// out
								continue;
							}
						}
					}

					Logger.getInstance().warning(e.toString());
					// sneakyThrow lets a checked exception leave this method without a throws
					// clause.
					throw sneakyThrow(e);
				}
				else if (e instanceof RuntimeException) // rethrow other exceptions
				{
					Logger.getInstance().warning("Re-throwing ...");
					Logger.getInstance().warningFromException(e);
				}

				throw sneakyThrow(e);
			}
		}
		
		return response;
	}

	

	/**
	 * Adds the same headers to all three candidate requests: the hub's session id and the full
	 * compression mode string, including any '>' threshold. A compressed flag follows when
	 * compress is set, then each extra header. Last come the cookies, joined as name=value pairs
	 * with ';' and the trailing ';' trimmed, for example a=1;b=2.
	 */
	private void addRequestHeaders(String sessionId, 
			String compressionMode, boolean compress, 
				Holder<HttpPost> holderhttpRequestPost, 
				Holder<HttpGet> holderhttpRequestGet, 
				Holder<HttpHead> holderhttpRequestHead) {

		holderhttpRequestPost.value.addHeader("MgxpaRIAglobalUniqueSessionID",HttpSessionHub.getSessionId());
		holderhttpRequestGet.value.addHeader("MgxpaRIAglobalUniqueSessionID",HttpSessionHub.getSessionId());
		holderhttpRequestHead.value.addHeader("MgxpaRIAglobalUniqueSessionID",HttpSessionHub.getSessionId());

		holderhttpRequestPost.value.addHeader("MgxpaCompressionLevel",getCompressionMode());
		holderhttpRequestGet.value.addHeader("MgxpaCompressionLevel",getCompressionMode());
		holderhttpRequestHead.value.addHeader("MgxpaCompressionLevel",getCompressionMode());

		if(compress)
		{
			holderhttpRequestPost.value.addHeader("MgxpaCompressedMessage","Y");
			holderhttpRequestGet.value.addHeader("MgxpaCompressedMessage","Y");
			holderhttpRequestHead.value.addHeader("MgxpaCompressedMessage","Y");
		}


		// apply extra headers
		for (int i = 0; i < extraHeaders.size(); i++)
			{
			String name = extraHeaders.getName(i);
			holderhttpRequestPost.value.addHeader(name,extraHeaders.getValues(name));
			holderhttpRequestGet.value.addHeader(name,extraHeaders.getValues(name));
			holderhttpRequestHead.value.addHeader(name,extraHeaders.getValues(name));
			}

		// A non-null but empty list still sends a Cookie header, with an empty value.
		if (cookies != null)
			{
			String cookie = "";
			for (CookieEntry n : cookies)
				{
				cookie += String.format("%s=%s;", n.getName(), n.getValue());
			}
			Character[] ch = { ';' };
			holderhttpRequestPost.value.addHeader("Cookie",new String(StringHelper.trimTrailing(cookie, ch)));
			holderhttpRequestGet.value.addHeader("Cookie",new String(StringHelper.trimTrailing(cookie, ch)));
			holderhttpRequestHead.value.addHeader("Cookie",new String(StringHelper.trimTrailing(cookie, ch)));
			}
		}

	/**
	 * Throws whenever the http.proxyHost system property is set, so every send fails while a proxy
	 * is configured that way.
	 */
	public void checkProxy() throws Exception {
		if(System.getProperty("http.proxyHost") != null)
		{
			throw new Exception("Proxy setting is not supported for android client");
				}
		}

	private void prepareRequest(HttpRequest request, String urlPath){}

	
	private void verifyProxy(HttpRequest request,String urlPath) throws Exception {
		checkProxy();	
	}

	// format headers in a way that they can be shown in log file
		private static StringBuilder formatHeaders(Header[] headers,
				boolean onlyMagicHeaders) {
			// Builds entries of the form "name:value " with a trailing space; when
			// onlyMagicHeaders is set, only names starting with "Mg" are kept.
			String[] str = new String[headers.length];
			for (int i = 0; i < headers.length; i++) {
				str[i] = headers[i].getName();
			}
			StringBuilder retVal = new StringBuilder();
			for (int i = 0; i < headers.length; i++) {
				if (onlyMagicHeaders) // only Magic headers are wanted
					if (!str[i].startsWith("Mg"))
						continue; // ignore server headers
				// cookie values are credentials and are not written to the log
				String value = str[i].equalsIgnoreCase("Cookie") ? "***" : headers[i].getValue();
				retVal.append(String.format("%s:%s ", str[i],
						value));
			}
			return retVal;
		}

		
		
	/**
	 * True when the exception's text equals "Proxy...", or when it reports switching protocols and
	 * the transport uses a proxy; a true result is logged as a warning.
	 */
	private static boolean isProxyFailure(HttpStatusException exception, 
			HttpTransport tsport) {
		boolean retVal = (exception.toString().equals("Proxy..."));

		if (!retVal && exception.isSwitchingProtocols ())
						{
			retVal = tsport.usesProxy();
						}
						
						if (retVal)
						{
			Logger.getInstance().warning ("Proxy Server Access Failed");
						}

		return retVal;
					}

		private static boolean isAuthRequired(HttpResponse httpResponse)
				{

			return (httpResponse.getStatusLine().getStatusCode() == 401) ||
					(httpResponse.getStatusLine().getStatusCode() == 407);
		}
		
		/**
		 * Issues a HEAD request with retries and formats the Last-Modified header as dd/MM/yyyy
		 * HH:mm:ss, or returns null if the header is absent. The header is parsed with
		 * Date(String), which throws IllegalArgumentException on text it cannot read; that
		 * exception is logged and rethrown.
		 */
		public final String getLastModified(String url)
		{
			try
			{
				Holder<byte[]> bodyHolder = new Holder<byte[]>(null);
				HttpResponse response = sendWithRetries(url, null, null, HttpMethod.HEAD, false, true, bodyHolder);

				MiscUtils.assertTrue(bodyHolder.value == null);
				Header dt = response.getFirstHeader("Last-Modified");
				String dtAsString = dt != null ? dt.getValue() : null;
				return dtAsString != null ? DateText.formatDate(new Date(dtAsString), "dd/MM/yyyy HH:mm:ss") : dtAsString;
			}
			catch(RuntimeException e)
			{
				Logger.getInstance().errorWithTrace (
						url + " : " + e.getStackTrace().toString ());
				throw e;
			}
		}

		/**
		 * setExtraHeader - set Extra Header
		 * 
		 * @param name -
		 *            name of extra header.
		 * @param value -
		 *            value of extra header.
		 */
		public void setExtraHeader(String name, String value)
		{
			// Name and value are both trimmed before storing, so a null for either throws
			// NullPointerException.
			extraHeaders.addValue(name.trim(), value.trim());
		}

		/**
		 * Falls back to "NONE" when the static field is null.
		 */
		public static String getCompressionMode() {
			return compressionMode != null ? compressionMode : "NONE";
		}

		// rethrows a checked exception without declaring it
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			// T is inferred as RuntimeException at call sites, so no throws clause is required;
			// the return type lets callers write throw sneakyThrow(e) to end control flow.
			throw (T) thrown;
		}

}
