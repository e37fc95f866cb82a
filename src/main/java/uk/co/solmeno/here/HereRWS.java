/*
 * Parses one element of the flow RWS array into a tree: the outer object holds a country code, a
 * table id and RW entries, each RW holds a description and FI entries gathered from FIS, and each
 * FI holds TMC location data and up to three CF speed records indexed by type. Every level runs
 * the same loop: it begins the object, dispatches on the key, skips unknown values and ends the
 * object, so the shared JsonReader is left just past what it consumed. readHereRWS is the entry
 * point, and it reports whether the element's TY was TMC.
 */
package uk.co.solmeno.here;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.util.Vector;

public class HereRWS {

	public static class RW {
		public static class FI {
			public static class CF {
				public static final float CONFIDENCE_REALTIME = 0.7f;
				public static final float CONFIDENCE_HISTORY = 0.5f;

				public static final int NUMBER_OF_TYPE = 3;
				public static final int TYPE_UNDEFINED = -1;
				public static final int TYPE_NORMAL = 0;
				public static final int TYPE_RAMP = 1;
				public static final int TYPE_HOV = 2;
				
				public static final float JAM_FACTOR_STOPEDFLOW = 10.0f;
				public static final float JAM_FACTOR_SLUGGISH = 4.0f;
				public static final float JAM_FACTOR_SLOWFLOW = 8.0f;

				int mType;
		        public float mSpeed;
		        public float mConfidence;
		        public float mJamFactor;
				
				/**
				 * mType stays TYPE_UNDEFINED when TY is absent or unrecognised, and then FI drops
				 * the record; the numeric fields stay 0 if their keys are missing.
				 */
				CF(JsonReader reader) throws IOException {		
					mType = TYPE_UNDEFINED;
					
				    reader.beginObject();
				    while (reader.hasNext()) {
				        String name = reader.nextName();
				        if (name.equals("TY")) {		// TR = road impact, RA = ramp impact, HV = HOV lane impact
				        	String type = reader.nextString();
				        	if(type.equals("TR")) {
				        		mType = TYPE_NORMAL;
				        	} else if(type.equals("RA")) {
				        		mType = TYPE_RAMP;
				        	} else if(type.equals("HV")) {
				        		mType = TYPE_HOV;
				        	} else {
				        		mType = TYPE_UNDEFINED;
				        	}
				        } else if (name.equals("SP")) {		// speed
				        	mSpeed = (float)reader.nextDouble();
				        } else if (name.equals("CN")) {		// confidence of this speed info
				        	mConfidence = (float)reader.nextDouble();
				        } else if (name.equals("JF")) {		// jam factor
				        	mJamFactor = (float)reader.nextDouble();
				        } else {
				        	reader.skipValue();
				        }
				    }
				    reader.endObject();
				}
				
			}
			
			public String mDescription;
			public int mLocationID;
			public double mLength;
			
			public boolean mQDNegative;	// true when QD is "-"
			public CF[] mCFs;
			
			FI(JsonReader reader) throws IOException {
				mDescription = "";
				mQDNegative = false;
				// There is one slot per type, so TYPE_NORMAL, TYPE_RAMP and TYPE_HOV (0, 1, 2)
				// index it directly, and the slots for types never seen stay null.
				mCFs = new CF[CF.NUMBER_OF_TYPE];
				
			    reader.beginObject();
			    while (reader.hasNext()) {
			        String name = reader.nextName();
		        	if (name.equals("TMC")) {		
		        		readTMC(reader);
		        	} else if (name.equals("CF")) {
		        		reader.beginArray();
			        	while (reader.hasNext()) {
			        		CF cf = new CF(reader);
			        		if(cf.mType != CF.TYPE_UNDEFINED) {
				        		// A later CF of the same type replaces the earlier one.
				        		mCFs[cf.mType] = cf; 
			        		}
				        }
				        reader.endArray(); 
			        } else {
			        	reader.skipValue();
			        }
			    }
			    reader.endObject();
			}

		
			private void readTMC(JsonReader reader) throws IOException {
				reader.beginObject();
		        while (reader.hasNext()) {
		            String name = reader.nextName();
		            if (name.equals("PC")) {
		            	mLocationID = reader.nextInt();		            
		            } else if(name.equals("DE")) {
		            	mDescription = reader.nextString();
		            } else if(name.equals("QD")) {
		            	mQDNegative = reader.nextString().equals("-");
		            } else if(name.equals("LE")) {
		            	mLength = reader.nextDouble();
		            } else {
		            	reader.skipValue();
		            }
		        }
		        reader.endObject();
			} 
		}

		
		public String mDE;
		public Vector<FI> mFIs;
		
		/**
		 * Set to empty first so mDE is non-null even when DE is absent.
		 */
		RW(JsonReader reader) throws IOException {
			mDE = "";	
			mFIs = new Vector<FI>();
			
			reader.beginObject();
		    while (reader.hasNext()) {
		        String name = reader.nextName();
	        	if (name.equals("DE")) {
	        		mDE = reader.nextString();
	        	} else if (name.equals("FIS")) {
	        		reader.beginArray();
	        		// Each FIS element is an object whose FI array readFIS reads, and the FI
	        		// entries from all FIS elements are appended in order to the single mFIs list.
	        		while(reader.hasNext()) {
	        			readFIS(reader);
	        		}
	        		reader.endArray(); /// FIS
	        	} else {
	        		reader.skipValue();
	        	}
	        }
		    reader.endObject();
		}
		
		private void readFIS(JsonReader reader) throws IOException {
			reader.beginObject();
		    while (reader.hasNext()) {	            
		        String name = reader.nextName();
	        	if (name.equals("FI")) {	            		
		        	reader.beginArray();
		        	while (reader.hasNext()) {
		        		FI fi = new FI(reader);
		        		mFIs.add(fi);
		            }
		            reader.endArray();
		        } else {
		        	reader.skipValue();
		        }
	        }
		    reader.endObject();
		}

	}
	
	public byte mEBUCountryCode;
	public byte mTableID;
	/**
	 * Initialised at declaration because readHereRWS fills it, not a constructor, so calling
	 * readHereRWS again on the same object appends to it.
	 */
	public Vector<RW> mRWs = new Vector<RW>();
	
	boolean readHereRWS(JsonReader reader) throws IOException {
		// The whole object is consumed even when TY is not TMC, so the caller's array loop stays
		// aligned and simply discards the result.
		boolean validRWS = false;

		reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("TY")) {	// only TMC entries are valid
            	if(reader.nextString().equals("TMC")) {
            		validRWS = true;
            	}
            } else if(name.equals("EBU_COUNTRY_CODE")) {
            	// Parsed as base 16 into a signed byte, e.g. "E" gives 14; values above 7F throw
            	// NumberFormatException, which escapes this method.
            	mEBUCountryCode = Byte.parseByte(reader.nextString(), 16); // convert string in hex format to byte
            } else if(name.equals("TABLE_ID")) {
            	// Parsed as decimal, unlike the country code, so only -128 to 127 parse.
            	mTableID = Byte.parseByte(reader.nextString());
            } else if(name.equals("RW")) {
            	reader.beginArray();
            	while (reader.hasNext()) {
            		mRWs.add(new RW(reader));
                }
                reader.endArray(); 
            } else {
            	reader.skipValue();
            }
        }
        reader.endObject();
        
        return validRWS;
	}

}
