/*
 * Parses an incidents JSON object into a timestamp, a version and a list of HereTrafficItem, and
 * can then set each item's distance from a given origin through a native routine. Items sit inside
 * a TRAFFICITEM array under TRAFFICITEMS, and other keys are skipped. If the stream ends early,
 * the EOFException is caught and the items parsed so far stay in the list.
 */
package uk.co.solmeno.here;

import com.google.gson.stream.JsonReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

public class HereIncidents {

	String mTimestamp = "";
	String mVersion = "";
	Vector<HereTrafficItem> mTrafficItems;

	public static final int MAX_PROXIMITY_RADIUS = 100000; 
	public static final int MAX_BOUNDINGBOX_SIZE = 30;
	
	HereIncidents(JsonReader reader) throws IOException {
		mTrafficItems = new Vector<HereTrafficItem>();
		
		try {
			reader.beginObject();
	        while (reader.hasNext()) {
	            String name = reader.nextName();
	            if (name.equals("TIMESTAMP")) {
	            	mTimestamp = reader.nextString();
	            } else if(name.equals("VERSION")) {
	            	mVersion = reader.nextString();
	            } else if(name.equals("TRAFFICITEMS")) {	            	
	            	readTrafficItems(reader);
	            } else {
	            	reader.skipValue();
	            }
	        }
	        reader.endObject();
		} catch (EOFException e) { }
	}

	private void readTrafficItems(JsonReader reader) throws IOException {
    	reader.beginObject();
        while (reader.hasNext()) {	            
            String name = reader.nextName();
        	if (name.equals("TRAFFICITEM")) {	            		
	        	reader.beginArray();
	        	while (reader.hasNext()) {
	        		mTrafficItems.addElement(new HereTrafficItem(reader));
	            }
	            reader.endArray();
	        } else {
	        	reader.skipValue();
	        }
        }
        reader.endObject();
	}
	
	public int numberOfTrafficItems() {
		return mTrafficItems.size();
	}
	
	public HereTrafficItem getTrafficItem(int idx) {
		return mTrafficItems.get(idx);
	}
	
	public Vector<HereTrafficItem> getTrafficItems() {
		return mTrafficItems;
	}
	
	public void calculateDistanceOfTrafficItems(double oriLat, double oriLon) {
		for(int i = 0; i < mTrafficItems.size(); i++) {
			HereTrafficItem ti = mTrafficItems.get(i);
			// Items with no geolocations keep whatever mDistance they had, and for the rest only
			// the first GeoLoc is measured.
			if(ti.mGeoLocations.size() > 0) {
				HereTrafficItem.GeoLoc gl = ti.mGeoLocations.get(0);
				ti.mDistance = getDistance(gl.mLon, gl.mLat, oriLon, oriLat);		
			}
		}
	}
	
	/**
	 * Takes latitude first, but the native routine wants longitude first, so each pair is swapped
	 * when forwarding.
	 */
	public static double calculateDistance(double trLat, double trLon, double oriLat, double oriLon) {
		return getDistance(trLon, trLat, oriLon, oriLat);		
	}
	
	/**
	 * Implemented in native code, so the library holding it must be loaded before any distance
	 * call, or the call throws UnsatisfiedLinkError.
	 */
	private static native double getDistance(double trLon, double trLat, double oriLon, double oriLat); 
}
