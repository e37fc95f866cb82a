/*
 * Sends HTTPS GET requests to a traffic web service for flow or incident data around a point, then
 * either parses the reply or hands back its body stream. Each method builds a GenericUrl with
 * credentials, a prox parameter of latitude, longitude and radius, and optional filters, asks for
 * gzip, and executes through a transport from AndroidHttp. The flow methods poll an optional
 * Cancel between steps and return null once it reports true. Any IOException is printed and also
 * yields null, so callers must handle null.
 */
package uk.co.solmeno.here;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.gson.stream.JsonReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class HereTraffic {

	private static String SCHEME = "https";
	private static String HOST = "traffic.cit.api.here.com";
	private static String APP_ID = "YOUR_APP_ID";
	private static String APP_CODE = "YOUR_APP_CODE";
	private static String INCIDENTS_PATH = "/traffic/6.0/incidents.json";
	private static String FLOW_PATH = "/traffic/6.1/flow.json";
	
	/**
	 * Polled by the flow methods between steps; a null Cancel means no cancellation check is made.
	 */
	public interface Cancel {
		public boolean isCancelled();
	}
	
	public static HereFlow getFlow(double lat, double lon, int radius, HereTraffic.Cancel cancel) {
		// A minJamFactor of 0 means no minjamfactor filter is sent.
		return getFlow(lat, lon, radius, 0.0f, cancel);
	}
	
	
	public static HereFlow getFlow(	double lat, double lon, int radius, float minJamFactor, HereTraffic.Cancel cancel) {
		
		HereFlow flow = null;
		
		GenericUrl url = new GenericUrl();
		url.setScheme(SCHEME);
		url.setHost(HOST);
		url.setRawPath(FLOW_PATH);
		url.put("app_id", APP_ID);
		url.put("app_code", APP_CODE);
		// Built by string concatenation, so 51.5, -0.12 and 500 give "51.5,-0.12,500".
		url.put("prox", lat + "," + lon + "," + radius);
		
		// Only a positive value adds the filter, so 0 or a negative value requests flow items of
		// every jam level.
		if(minJamFactor > 0.0f)
			url.put("minjamfactor", minJamFactor);
		
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		
		if (cancel != null && cancel.isCancelled()) return null;
		HttpRequestFactory requestFactory = transport.createRequestFactory();

		if (cancel != null && cancel.isCancelled()) return null;
		try {				
			HttpRequest request = requestFactory.buildGetRequest(url);
			request.getHeaders().setAcceptEncoding("gzip");
			HttpResponse response = request.execute();
			
			// Disconnecting releases the connection before returning, since the body will not be
			// read.
			if (cancel != null && cancel.isCancelled()) { response.disconnect(); return null; }
	
			InputStream in = new BufferedInputStream(response.getContent());
			JsonReader reader = new JsonReader(new InputStreamReader(in));
	
			if (cancel != null && cancel.isCancelled()) { response.disconnect(); return null; }
			// The whole response is parsed before this method returns, and an IOException during
			// parsing leaves flow null.
			flow = new HereFlow(reader);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return flow;
	}	

	public static InputStream getFlowJsonOutput(double lat, double lon, int radius, HereTraffic.Cancel cancel) {
		return getFlowJsonOutput(lat, lon, radius, 0f, cancel);
	}
	
	public static InputStream getFlowJsonOutput(double lat, double lon, int radius, float minJamFactor, HereTraffic.Cancel cancel) {
		
		InputStream filterInputStream = null;
		
		GenericUrl url = new GenericUrl();
		url.setScheme(SCHEME);
		url.setHost(HOST);
		url.setRawPath(FLOW_PATH);
		url.put("app_id", APP_ID);
		url.put("app_code", APP_CODE);
		url.put("prox", lat + "," + lon + "," + radius);
		
		if(minJamFactor > 0.0f)
			url.put("minjamfactor", minJamFactor);
		
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		
		if (cancel != null && cancel.isCancelled()) return null;
		HttpRequestFactory requestFactory = transport.createRequestFactory();

		if (cancel != null && cancel.isCancelled()) return null;
		try {
			HttpRequest request = requestFactory.buildGetRequest(url);
			request.getHeaders().setAcceptEncoding("gzip");
			HttpResponse response = request.execute();
			
			if (cancel != null && cancel.isCancelled()) { response.disconnect(); return null; }
			// The caller gets the raw buffered body and must read and close it, since no
			// disconnect happens on this path.
			filterInputStream = new BufferedInputStream(response.getContent());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return filterInputStream;
	}	

	public static InputStream getIncidentsJsonOutput(double lat, double lon, int radius) {
		// Defaults to CRITICALITY_LOWIMPACT, so no criticality parameter is added.
		return getIncidentsJsonOutput(lat, lon, radius, HereTrafficItem.CRITICALITY_LOWIMPACT);
	}	

	
	public static InputStream getIncidentsJsonOutput(double lat, double lon, int radius, int lowestCriticality) {
		
		InputStream filterInputStream = null;
		
		GenericUrl url = new GenericUrl();
		url.setScheme(SCHEME);
		url.setHost(HOST);
		url.setRawPath(INCIDENTS_PATH);
		url.put("app_id", APP_ID);
		url.put("app_code", APP_CODE);
		url.put("prox", lat + "," + lon + "," + radius);	
		
		Locale locale = Locale.getDefault();
	    // Country and language come from the device's default locale, so the text in the results
	    // follows the device settings.
	    url.put("c", locale.getCountry());	
	    url.put("lg", locale.getLanguage());	
	    
	    url.put("i18n", "true");	
	    url.put("localtime", "true");	
		// Only values below CRITICALITY_LOWIMPACT narrow the request, and the loop lists every
		// criticality from CRITICALITY_CRITICAL to lowestCriticality: a lowestCriticality two
		// above CRITICALITY_CRITICAL gives three comma-separated numbers. If lowestCriticality is
		// below CRITICALITY_CRITICAL, the loop never runs and an empty criticality parameter is
		// sent.
		if(lowestCriticality < HereTrafficItem.CRITICALITY_LOWIMPACT) {
			// comma separated list of criticalities from CRITICALITY_CRITICAL up to lowestCriticality
			String lowestCriticalityString = "";
			for(int i=HereTrafficItem.CRITICALITY_CRITICAL; i<=lowestCriticality; i++) {
				if(lowestCriticalityString.length() > 0)
					lowestCriticalityString += ",";
				lowestCriticalityString += i;
			}
			url.put("criticality", lowestCriticalityString);		
		}
		url.put("sort", "criticalityDesc");	
		url.put("status", "active");
		
		HttpTransport transport = AndroidHttp.newCompatibleTransport();
		
		HttpRequestFactory requestFactory = transport.createRequestFactory();

		try {
			HttpRequest request = requestFactory.buildGetRequest(url);
			request.getHeaders().setAcceptEncoding("gzip");
			HttpResponse response = request.execute();
			
			filterInputStream = new BufferedInputStream(response.getContent());
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return filterInputStream;
	}	
	
	
}
