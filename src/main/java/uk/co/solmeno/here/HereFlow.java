/*
 * Parses a traffic flow JSON object from a JsonReader into header fields and a list of HereRWS
 * entries, keeping only entries whose readHereRWS reports them valid. The constructor does all the
 * work: it walks the top-level keys once and skips unknown ones so the reader stays aligned, and
 * it stamps the time of parsing. If UNITS is neither metric nor imperial, every collected entry is
 * dropped once parsing ends.
 */
package uk.co.solmeno.here;

import android.os.SystemClock;
import android.util.Log;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Vector;

public class HereFlow {

	String mCreatedTimestamp = "";
	String mVersion = "";
	
	public static final int UNIT_METRIC = 0;
	public static final int UNIT_IMPERIAL = 1;
	public int mUnits = UNIT_METRIC;
	public static final int MAX_PROXIMITY_RADIUS = 100000; 
	public static final int MAX_BOUNDINGBOX_SIZE = 10;
	
	/**
	 * Taken from elapsedRealtime when parsing starts, so it counts from boot and can be compared
	 * with later elapsedRealtime values to tell how old the data is.
	 */
	long mTrafficTime;	
	public Vector<HereRWS> mRWSes;

	HereFlow(JsonReader reader) throws IOException {
		mRWSes = new Vector<HereRWS>();
		mTrafficTime = SystemClock.elapsedRealtime();

		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("CREATED_TIMESTAMP")) {
            	mCreatedTimestamp = reader.nextString();
            } else if(name.equals("VERSION")) {
            	mVersion = reader.nextString();
            } else if(name.equals("UNITS")) {
            	String units = reader.nextString();
            	if(units.equals("imperial")) {
            		mUnits = UNIT_IMPERIAL;
            	} else if(units.equals("metric")) {
            		mUnits = UNIT_METRIC;
            	} else {
            		// The -1 marker is what triggers the clearing of mRWSes after the object has
            		// been read.
            		mUnits = -1;
            	}
            } else if(name.equals("RWS")) {
            	reader.beginArray();
            	while(reader.hasNext()) {
            		HereRWS rws = new HereRWS();
            		if(rws.readHereRWS(reader)) {
            			mRWSes.add(rws);
            		}
            	}
            	reader.endArray(); 
            } else {
            	reader.skipValue();
            }
        }
        reader.endObject();

        Log.d(this.getClass().getSimpleName(), "CREATED_TIMESTAMP : " + mCreatedTimestamp);
        Log.d(this.getClass().getSimpleName(), "VERSION : " + mVersion);
        Log.d(this.getClass().getSimpleName(), "UNITS : " + mUnits);
        
        // unknown units: discard the flow data
        if(mUnits == -1)
        	mRWSes.clear();
	} 

}
