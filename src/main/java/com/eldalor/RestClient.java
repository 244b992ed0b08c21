/*
 * Sends one HTTP GET or POST with the Apache HTTP client. The status code, reason phrase and body
 * text are kept on the instance for the caller to read afterwards. Parameters go into the query
 * string for GET, and into a UTF-8 form-encoded body for POST, which is the default. A response
 * carrying the EldaLorAuthExpired header makes Info handle an expired token. Protocol and I/O
 * errors are printed rather than thrown, so after a failed call the getters return their earlier
 * values, or null and 0 on a fresh instance.
 */
package com.eldalor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

@SuppressWarnings("deprecation")
public class RestClient
{
	
	
	private ArrayList <NameValuePair> params;
	private ArrayList <NameValuePair> headers;
 
	private String url;
	private String message;
	private int responseCode;
	private String response;
	
	
	public String getResponse() {
		return response;
	}
	
	public String getErrorMessage() {
		return message;
	}
	
	public int getResponseCode() {
		return responseCode;
	}
	
	public enum RequestMethod {
		GET,POST
	};
 
	
	public RestClient(String url)
	{
		this.url = url;
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
	}
	
	public void addParam(String name, String value)
	{
		params.add(new BasicNameValuePair(name, value));
	}
 
	public void addHeader(String name, String value)
	{
		headers.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Depends on every name and value in order, so two clients with the same parameters in the
	 * same order give the same value.
	 */
	public int getParamsHashCode() {
		return params.hashCode();
	}
	
	public void setParams(ArrayList<NameValuePair>p) {
		// Keeps the given list itself, so later addParam calls also add to the caller's list.
		params=p;
	}
	
	
	
	public void execute() throws Exception
	{
		execute(RequestMethod.POST);
	}
 
	public void execute(RequestMethod method) throws Exception
	{
		String combinedParams=null;
		switch(method) {
			case GET:
			{
				//add parameters
				combinedParams = "";
				// Only values are URL-encoded, names are not. For example, action=search and query
				// "a b" give ?action=search&query=a+b.
				if(!params.isEmpty()){
					combinedParams += "?";
					for(NameValuePair p : params)
					{
						String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(),"UTF-8");
						// A length above 1 means at least one pair already follows the ?, so an &
						// separator is needed.
						if(combinedParams.length() > 1)
						{
							combinedParams  +=  "&" + paramString;
						}
						else
						{
							combinedParams += paramString;
						}
					}
				}
				
				HttpGet request = new HttpGet(url + combinedParams);
				
				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}
				
				executeRequest(request, url);
				break;
			}
			case POST:
			{
				HttpPost request = new HttpPost(url);
				
				//add headers
				for(NameValuePair h : headers)
				{
					request.addHeader(h.getName(), h.getValue());
				}
				
				// With no parameters no entity is set, and the POST is sent with an empty body.
				if(!params.isEmpty()){
					request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
				}
				
				executeRequest(request, url);
				break;
			}
		}
	}
 
	private void executeRequest(HttpUriRequest request, String url)
	{
		// A new client is created per request, and its connection manager is shut down in finally
		// whether or not the call succeeded.
		HttpClient client = new DefaultHttpClient();
		HttpResponse httpResponse;
  
		try {
			httpResponse = client.execute(request);
			responseCode = httpResponse.getStatusLine().getStatusCode();
			message = httpResponse.getStatusLine().getReasonPhrase();
			// Any response carrying this header, whatever its status code, triggers the
			// token-expired handling.
			if (httpResponse.getFirstHeader("EldaLorAuthExpired")!=null) {
				Info.getInstance().authTokenExpired();
			}
			HttpEntity entity = httpResponse.getEntity();
		    
			if (entity != null) {
				InputStream instream = entity.getContent();
				response = convertStreamToString(instream);
		    
				instream.close();
			}
	      
		} catch (ClientProtocolException e)  {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
 
	private static String convertStreamToString(InputStream is) {

		// InputStreamReader without a charset decodes with the platform default.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Each line gets a trailing newline, so CRLF endings become \n and the text always
				// ends with \n when it is not empty. A read error returns whatever was read so
				// far.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
