/*
 * Sends HTTP requests through the legacy Apache client and keeps the last response and its fully
 * read body. connect builds the client, and execute does nothing until it has run. Each execute
 * shuts the old client down and connects again before sending. It then turns error statuses and
 * connection failures into HttpStatusException with codes 101, 102 or 103, and copies the entity
 * into responseBody for every method except HEAD.
 */
package com.prirara.java.elemnts;

import com.torrazo.support.LabelKeys;
import com.torrazo.richclient.ClientManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.torrazo.http.HttpStatusException;
import com.torrazo.http.MagicHttpClient.HttpMethod;

public class HttpTransport {
	/**
	 * Filled by readStream with the whole entity body, or set to null when reading fails.
	 */
	public  byte [] responseBody;
	HttpResponse response = null;
	HttpClient httpClient = null;
	 
		/**
		 * Copies the stream in 2048-byte chunks until read reports no more bytes, then closes it.
		 * On IOException it prints the stack trace and leaves responseBody null instead of a
		 * partial body.
		 */
		private void readStream(InputStream is) {
	        ByteArrayOutputStream bo = new ByteArrayOutputStream();
	        int i = 0;
	        byte[] buffer = new byte[2048];
	        try {
	            while ((i = is.read(buffer)) > 0) {
	                bo.write(buffer, 0, i);
	            }
	            is.close();
	        }catch (IOException e)
	        {
	        	e.printStackTrace();
	        	responseBody = null;
	        	return;
	        }    
	        responseBody = bo.toByteArray();
	    }
		/**
		 * Builds a client with a thread-safe connection manager and a 5000 ms connect timeout. It
		 * registers plain http on port 80 and SSL https on port 443.
		 */
		public void connect()
		{
		        HttpParams params = new BasicHttpParams();
		        HttpConnectionParams.setConnectionTimeout(params, 5000);
		        SchemeRegistry registry = new SchemeRegistry();
		        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		        final SSLSocketFactory sslSocketFactory = 
		                 SSLSocketFactory.getSocketFactory();		            
		        registry.register(new Scheme("https", sslSocketFactory, 443));
		        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params ,registry);
		        httpClient = new DefaultHttpClient(ccm, params);	        
		}
		/**
		 * Closes expired connections and connections idle for 30 seconds, then shuts the manager
		 * down. With no client, it only sets the field to null.
		 */
		public void disconnect()
		{
			if (httpClient != null)
			{
				httpClient.getConnectionManager().closeExpiredConnections();
				httpClient.getConnectionManager().closeIdleConnections(30, TimeUnit.SECONDS);
				httpClient.getConnectionManager().shutdown();
			}
			httpClient=null;
		}
		 /**
		  * Status codes from 400 to 600 raise code 101; for example, a 404 gives the message "HTTP
		  * Status Code: 404". A RuntimeException thrown by the client becomes code 103.
		  * ClientProtocolException, and any IOException not mapped below, is only printed, and the
		  * method returns normally.
		  */
		 public void execute(HttpUriRequest request, HttpMethod method) throws HttpStatusException
		{
			// Cleared first, so getResponse never hands back an earlier call's response after this
			// call fails.
			response = null;
			try {
				if (httpClient != null)
				{
					// Rebuilding here gives each request a new connection manager with the connect
					// timeout applied again.
					disconnect();
					connect();		      
					try{
						response = httpClient.execute(request);
					} catch (java.lang.RuntimeException e) {
						throw new HttpStatusException(
								ClientManager.getInstance().getResourceString(
										LabelKeys.HTTP_REQUEST_FAILED),
								103);
					}
				}
				
				// fail on HTTP error status codes
				if (response != null 
					&& response.getStatusLine().getStatusCode() >= 400 && response.getStatusLine().getStatusCode() <= 600)
					throw new HttpStatusException(
							String.format("HTTP Status Code: %d",response.getStatusLine().getStatusCode()),
							101);
				
				// read the response body - for HEAD there is no body
				if (response != null && method != HttpMethod.HEAD)
					readStream(response.getEntity().getContent());	
			}
			catch (ClientProtocolException e) {
				e.printStackTrace();
			}
			catch (HttpStatusException e) {
				// Status errors raised inside the try pass through unchanged.
				throw e;
			}
			catch (IOException e) { 
				e.printStackTrace();
				int errCode = 0;
				// A connect timeout, socket error or unknown host gives 101, and a read timeout
				// (SocketTimeoutException) gives 102. For other IOExceptions errCode stays 0, so
				// nothing is rethrown.
				if (e instanceof ConnectTimeoutException || e instanceof SocketException || e instanceof UnknownHostException)
					errCode = 101;
				else if (e instanceof SocketTimeoutException)
					errCode = 102;
				if (errCode != 0)					
					throw new HttpStatusException(
						e.getMessage(),
						errCode);
			}
			catch (Exception e)	{
				throw e;
			}
			// Reached only when no exception escaped; it releases connections whose keep-alive has
			// expired.
			if(httpClient != null)
				httpClient.getConnectionManager().closeExpiredConnections();
		}
		public HttpResponse getResponse()
		{
			return response;
		}
		/**
		 * Reports whether a default proxy route is set in the client parameters. It reads
		 * httpClient directly, so connect must have run first.
		 */
		public boolean usesProxy() {
			return httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY) != null;
		}
}
