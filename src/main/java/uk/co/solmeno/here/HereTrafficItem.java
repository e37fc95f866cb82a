/*
 * Parses one traffic incident object from a streaming Gson JsonReader into fields that callers
 * read through the getters. The constructor walks the object's top-level keys and passes each
 * known key to a private read method. That method descends into the nested objects and arrays and
 * fills the shared fields. Unknown keys are skipped so the reader stays aligned. The nested
 * RDSTMC, Location, AlertC and GeoLoc classes parse their own sub-objects the same way. Each
 * reader must be positioned at the start of the value it parses, and it leaves the reader just
 * after that value.
 */
package uk.co.solmeno.here;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Vector;

public class HereTrafficItem  {
    /**
     * Not set by the parsing code here, so it stays 0.0 unless assigned from within the package.
     */
    double mDistance;

	/**
	 * Criticality levels run from most severe (0) to least (3). mCriticality keeps whatever ID the
	 * feed supplies, with no range check.
	 */
	public static int CRITICALITY_CRITICAL = 0;
	public static int CRITICALITY_MAJOR = 1;
	public static int CRITICALITY_MINOR = 2;
	public static int CRITICALITY_LOWIMPACT = 3;

	int mCriticality = CRITICALITY_LOWIMPACT;
	boolean mVerified = false;
	String mRoadWayDesc = "";
	String mStartTime, mEndTime;
	Vector<RDSTMC> mRDSTMCs = new Vector<RDSTMC>();
	Vector<GeoLoc> mGeoLocations = new Vector<GeoLoc>();
	boolean mRoadClosed = false;
	String mEventDescription = "";

	/**
	 * The reader must be positioned before the item's opening brace. Keys may come in any order. A
	 * repeated key overwrites scalar fields but appends again to the RDSTMC and geo-location
	 * lists.
	 */
	HereTrafficItem(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			String name = jr.nextName();
			if(name.equals("STARTTIME")) {
				mStartTime = jr.nextString();
			} else if(name.equals("ENDTIME")) {
				mEndTime = jr.nextString();
			} else if(name.equals("CRITICALITY")) {
				readCriticality(jr);
			} else if(name.equals("VERIFIED")) {
				mVerified = jr.nextBoolean();
			} else if(name.equals("RDSTMCLOCATIONS")) {
				readRDSTMCLocations(jr);
			} else if(name.equals("LOCATION")) {
				readLocation(jr);
			} else if(name.equals("TRAFFICITEMDETAIL")) {
				readTrafficItemDetail(jr);
			} else if(name.equals("TRAFFICITEMDESCRIPTION")) {
				readTrafficItemDescription(jr);
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	public String getRoadWayDesc() {
		return mRoadWayDesc;
	}
	
	public String getEndTime() {
		return mEndTime;
	}

	/**
	 * Uses only the first RDSTMC entry. It requires at least one entry that has an ORIGIN;
	 * otherwise Vector.get or the field access throws.
	 */
	public String getOriginLocDesc() {
		RDSTMC rdstmc = mRDSTMCs.get(0);
		return rdstmc.mOrigin.mLocationDesc;
	}

	public String getToLocDesc() {
		RDSTMC rdstmc = mRDSTMCs.get(0);
		// TO is optional in the feed, so this returns null when it was absent, whereas a present
		// Location defaults its description to an empty string.
		return (rdstmc.mTo == null ? null : rdstmc.mTo.mLocationDesc);
	}
	
	public RDSTMC getRDSTMC() {
	    return mRDSTMCs.get(0);
	}
	
	public String getEventDescription() {
	    return mEventDescription;
	}

	public double getDistance() {
	    return mDistance;
	}

	private void readCriticality(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("ID")) {
				// Stored as read, so a value outside 0 to 3 is kept unchanged.
				mCriticality = jr.nextInt();
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readRDSTMCLocations(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("RDSTMC")) {
				jr.beginArray();
				while(jr.hasNext())
					mRDSTMCs.addElement(new RDSTMC(jr));
				jr.endArray();
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readLocation(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			String name = jr.nextName();
			if(name.equals("DEFINED")) {
				readLocationDefined(jr);
			} else if(name.equals("GEOLOC")) {
				readLocationGeoLoc(jr);
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readLocationDefined(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("ORIGIN")) {
				readLocationDefinedOrigin(jr);
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readLocationDefinedOrigin(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("ROADWAY")) {
				readLocationDefinedOriginRoadway(jr);
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readLocationDefinedOriginRoadway(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("DESCRIPTION")) {
				readLocationDefinedOriginRoadwayDescription(jr);
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	/**
	 * Picks one roadway description from an array of {TYPE, content} objects. The first complete
	 * entry fills an empty mRoadWayDesc, and any LOCAL entry overrides it. For example, [{NTL,
	 * A1}, {LOCAL, High St}] gives High St. Reversed, it also gives High St, because the later NTL
	 * entry finds the field non-empty.
	 */
	private void readLocationDefinedOriginRoadwayDescription(JsonReader jr) throws IOException {
		jr.beginArray();
		while(jr.hasNext()) {
			String content = null, type = null;
			jr.beginObject();
			while(jr.hasNext()) {
				String name = jr.nextName();
				if(name.equals("content")) {
					content = jr.nextString();
				} else if(name.equals("TYPE")) {
					type = jr.nextString();
				} else
					jr.skipValue();
			}
			jr.endObject();
			// Entries lacking either key are ignored. With several LOCAL entries, the last one
			// wins.
			if(content != null && type != null)
				if(type.equals("LOCAL") || mRoadWayDesc.length() == 0)
					mRoadWayDesc = content;
		}
		jr.endArray();
	}

	private void readLocationGeoLoc(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			String name = jr.nextName();
			if(name.equals("ORIGIN")) {
				// ORIGIN goes to index 0, so it leads the list even when the TO array appears
				// earlier in the JSON.
				mGeoLocations.add(0, new GeoLoc(jr));
			} else if(name.equals("TO")) {
				jr.beginArray();
				while(jr.hasNext())
					mGeoLocations.addElement(new GeoLoc(jr));
				jr.endArray();
			} else
				jr.skipValue();
		}
		jr.endObject();
		// Removes later duplicates in place, keeping the first occurrence and the order, so [A, B,
		// A, C, B] becomes [A, B, C]. j advances only when nothing was removed, because a removal
		// shifts the next element into position j.
		for(int i=0; i<mGeoLocations.size()-1; i++) {
			GeoLoc gl1 = mGeoLocations.get(i);
			int j = i+1;
			while(j<mGeoLocations.size())
				if(gl1.equals(mGeoLocations.get(j)))
					mGeoLocations.remove(j);
				else
					j++;
		}
	}

	private void readTrafficItemDetail(JsonReader jr) throws IOException {
		jr.beginObject();
		while(jr.hasNext()) {
			if(jr.nextName().equals("ROADCLOSED")) {
				mRoadClosed = jr.nextBoolean();
			} else
				jr.skipValue();
		}
		jr.endObject();
	}

	private void readTrafficItemDescription(JsonReader jr) throws IOException {
		jr.beginArray();
		while(jr.hasNext()) {
			// The empty-string defaults let an entry that lacks TYPE or content be compared
			// without a null check. Only no_exit_description entries are kept, and the last one
			// wins.
			String type = "", content = "";
			jr.beginObject();
			while(jr.hasNext()) {
				String name = jr.nextName();
				if(name.equals("TYPE")) {
					type = jr.nextString();
				} else if(name.equals("content")) {
					content = jr.nextString();
				} else
					jr.skipValue();
			}
			jr.endObject();
			if(type.equals("no_exit_description")) {
				mEventDescription = content;
			}
		}
		jr.endArray();
	}

	public static class RDSTMC {

		public Location mOrigin, mTo;
		public boolean mDirectionNegative;
		public AlertC mAlertC;

		RDSTMC(JsonReader jr) throws IOException {
			jr.beginObject();
			while(jr.hasNext()) {
				String name = jr.nextName();
				if(name.equals("ORIGIN")) {
					mOrigin = new Location(jr);
				} else if(name.equals("TO")) {
					mTo = new Location(jr);
				} else if(name.equals("DIRECTION")) {
					// Any DIRECTION other than exactly "-" leaves the flag false.
					mDirectionNegative = jr.nextString().equals("-");
				} else if(name.equals("ALERTC")) {
					mAlertC = new AlertC(jr);
				} else
					jr.skipValue();
			}
			jr.endObject();
		}

		public static class Location {
			public byte mEBUCountryCode, mTableID;
			public int mLocationID;
			public String mLocationDesc = "";
			public boolean mRDSDirNegative;

			Location(JsonReader jr) throws IOException {
				jr.beginObject();
				while(jr.hasNext()) {
					String name = jr.nextName();
					if(name.equals("EBUCOUNTRYCODE")) {
						// The country code arrives as a hexadecimal string, so "F" gives 15.
						// Values above 7F do not fit a signed byte and make parseByte throw
						// NumberFormatException.
						mEBUCountryCode = Byte.parseByte(jr.nextString(), 16);
					} else if(name.equals("TABLEID")) {
						// The cast keeps only the low 8 bits, so 300 would become 44.
						mTableID = (byte) jr.nextInt();
					} else if(name.equals("LOCATIONID")) {
						// LOCATIONID is read as a string and parsed as decimal; a non-numeric
						// value throws NumberFormatException.
						mLocationID = Integer.parseInt(jr.nextString(), 10);
					} else if(name.equals("LOCATIONDESC")) {
						mLocationDesc = jr.nextString();
					} else if(name.equals("RDSDIRECTION")) {
						mRDSDirNegative = jr.nextString().equals("-");
					} else
						jr.skipValue();
				}
				jr.endObject();
			}
		}

		public static class AlertC {
			public short mTrafficCode;
			public byte mExtent;

			AlertC(JsonReader jr) throws IOException {
				jr.beginObject();
				while(jr.hasNext()) {
					String name = jr.nextName();
					if(name.equals("TRAFFICCODE")) {
						// Narrowed to 16 bits without a range check.
						mTrafficCode = (short) jr.nextInt();
					} else if(name.equals("EXTENT")) {
						// EXTENT is a decimal string that must fit -128 to 127, or parseByte
						// throws.
						mExtent = Byte.parseByte(jr.nextString());
					} else
						jr.skipValue();
				}
				jr.endObject();
			}
		}
	}

	static class GeoLoc {
		double mLat, mLon;

		GeoLoc(JsonReader jr) throws IOException {
			jr.beginObject();
			while(jr.hasNext()) {
				String name = jr.nextName();
				if(name.equals("LATITUDE")) {
					mLat = jr.nextDouble();
				} else if(name.equals("LONGITUDE")) {
					mLon = jr.nextDouble();
				} else
					jr.skipValue();
			}
			jr.endObject();
		}

		public boolean equals(Object o) {
			if(o instanceof GeoLoc) {
				GeoLoc g = (GeoLoc) o;
				// Compares doubles exactly, so points that differ in the last digit count as
				// distinct when deduplicating.
				return mLat == g.mLat && mLon == g.mLon;
			} else
				return false;
		}
	}
}
