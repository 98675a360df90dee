/*
 * Models one dispensary listing and builds listings from a JSON feed with Jackson's streaming
 * parser. The two Volley requests turn the response bytes into a string and pass it to the static
 * parse methods, so a Volley listener gets ready objects or a ParseError. Parsing finds the
 * top-level "dispensaries" array and reads each record's fields into locals, then calls the
 * private constructor. The comparator sorts listings by distance from a point, can rank featured
 * ones first, and writes each computed distance back into the listings it compares.
 */
package com.quavaren.fourtwenty101;

import android.location.Location;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Every field is final except _distance, and the constructor is private, so instances come only
 * from the JSON parse methods below.
 */
public class Dispensary {
	
	/**
	 * Thresholds for the raw "featured" value, checked from highest down: 950 is HIGH, 750 is
	 * MEDIUM, 500 is LOW and 499 is NONE.
	 */
	private static final int HIGH_FEATURE_LEVEL = 900;
	private static final int MEDIUM_FEATURE_LEVEL = 700;
	private static final int LOW_FEATURE_LEVEL = 500;

    public enum FeatureLevel { NONE, LOW, MEDIUM, HIGH }

    /**
     * Fetches a feed with GET and yields only the first record of its "dispensaries" array,
     * whatever that record's status.
     */
    public static class DispensaryRequest extends JsonRequest<Dispensary> {
        public DispensaryRequest(String feedUrl,
                                 Response.Listener<Dispensary> listener,
                                 Response.ErrorListener errorListener) {
            super(Method.GET, feedUrl, null, listener, errorListener);
        }

        /**
         * Decodes the bytes with the charset named in the response headers, then parses them.
         * Every failure becomes a ParseError, including NumberFormatException from an unparsable
         * coordinate. An empty array yields a success whose value is null.
         */
        @Override
        protected Response<Dispensary> parseNetworkResponse(NetworkResponse response) {

            Response<Dispensary> result;
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                Dispensary dispensary = fromJsonString(jsonString);
                result = Response.success(dispensary, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JsonParseException je) {
                result = Response.error(new ParseError(je));
            } catch (NumberFormatException nfe) {
                result = Response.error(new ParseError(nfe));
            } catch (IOException ioe) {
                result = Response.error(new ParseError(ioe));
            }
            return result;
        }
    }

    /**
     * Fetches a feed with GET and yields every record whose status is "1"; the rest are dropped.
     */
    public static class DispensaryListRequest extends JsonRequest<List<Dispensary>> {
        public DispensaryListRequest(String feedUrl,
                                     Response.Listener<List<Dispensary>> listener,
                                     Response.ErrorListener errorListener) {
            super(Method.GET, feedUrl, null, listener, errorListener);
        }

        /**
         * Works like the single-record request, except it uses the active-only list parse. An
         * empty or fully inactive array yields a success with an empty list, not an error.
         */
        @Override
        protected Response<List<Dispensary>> parseNetworkResponse(NetworkResponse response) {

            Response<List<Dispensary>> result;
            try {
                String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                List<Dispensary> items = listFromJsonString(jsonString);
                result = Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                result = Response.error(new ParseError(e));
            } catch (JsonParseException je) {
                result = Response.error(new ParseError(je));
            } catch (NumberFormatException nfe) {
                result = Response.error(new ParseError(nfe));
            } catch (IOException ioe) {
                result = Response.error(new ParseError(ioe));
            }
            return result;
        }
    }

    /**
     * Each boolean below is true only when the feed value's text is exactly "1".
     */
    private final boolean _isActive;
	private final String _name;
	private final String _address;
	private final String _city;
	private final String _state;
	private final String _zip;
	private final String _id;
	private final String _email;
	private final LatLng _location;
	private final boolean _isDispensary;
	private final boolean _hasDelivery;
	private final boolean _hasDoctor;
	private final boolean _takesCreditCards;
	private final boolean _hasAtm;
	private final boolean _hasSecurityGuard;
	private final boolean _isHandicapAccessible;
	private final boolean _is18plus;
	private final boolean _is21plus;

    /**
     * The raw value of the feed's "featured" field. isFeatured, getFeatureLevel and the comparator
     * compare it against the thresholds above.
     */
    private final int _featuredLevel;

    private final boolean _hasCoupons;
	private final boolean _isLabTested;
	private final boolean _hasVendors;
	private final boolean _isOrganic;
	private final boolean _hasPhotos;

	private final double _averageRating;
	private final int _totalReviews;

	private final String _coupon;
	private final String _website;	
	private final String _phone;
	
	private final String _imageLink;
	private final String _menuUrl;
	
	/**
	 * Stays 0 until a DistanceComparator compares this listing, which then stores its distance in
	 * miles. Its value depends on the last sort that ran.
	 */
	private float _distance = 0;

    /**
     * Record keys are matched with case-sensitive equals and spelled exactly as the feed sends
     * them. A key that matches none of these is ignored.
     */
    private static final String JSON_DISPENSARIES = "dispensaries";
	private static final String JSON_DISPENSARY = "dispensary";
	private static final String JSON_DOCTOR = "doctor";
	private static final String JSON_DELIVERY = "delivery";
	private static final String JSON_CREDIT_CARDS = "takes_cc";
	private static final String JSON_ATM = "atm";
	private static final String JSON_SECURITY_GUARD = "security_guard";
	private static final String JSON_HANDICAP_ACCESSIBLE = "handicap_accessible";
	private static final String JSON_21_PLUS = "yo21";
	private static final String JSON_18_PLUS = "yo18";
	private static final String JSON_FEATURED = "featured";
	private static final String JSON_COUPONS = "coupon";
	private static final String JSON_LAB_TESTED = "lab_tested_filter";
	private static final String JSON_VENDORS = "vendors";
	private static final String JSON_ORGANIC = "organic";
	private static final String JSON_PHOTOS = "photos";

	private static final String JSON_AVERAGE_RATING = "avarage_rating";
	private static final String JSON_TOTAL_REVIEWS = "totalReviewsPerListing";

	private static final String JSON_ID = "id";
	private static final String JSON_NAME = "name";
	private static final String JSON_WEBSITE = "website";
	private static final String JSON_PHONE = "phone";
	private static final String JSON_ADDRESS = "address";
	private static final String JSON_CITY = "city";
	private static final String JSON_STATE = "state";
	private static final String JSON_ZIP = "zip";
	private static final String JSON_LOCATION_LAT = "location_lat";
	private static final String JSON_LOCATION_LONG = "location_long";
	private static final String JSON_STATUS = "status";
	private static final String JSON_EMAIL = "email";
	private static final String JSON_IMAGE_LINK = "listing_image";
	private static final String JSON_MENU_URL = "menu_url";

	/**
	 * Only the parser calls this, with the values it collected for one record. Strings it never
	 * met stay null, flags stay false and numbers stay 0.
	 */
	private Dispensary(boolean isActive, String name, String address, String city, String state, String zip,
			String id, String email, LatLng location, boolean isDispensary, boolean hasDelivery,
			boolean hasDoctor, boolean takesCreditCards, boolean hasAtm, boolean hasSecGuard, boolean isHandicapAccessible,
			boolean is18plus, boolean is21plus, int featureLevel, boolean hasCoupons, boolean isLabTested, boolean hasVendors, boolean isOrganic,
			boolean hasPhotos, double averageRating, int totalReviews, String coupon, String website, String phone,
			String imageLink, String menuLink) {

		_isActive = isActive;
		_name = name;
		_address = address;
		_city = city;
		_state = state;
		_zip = zip;
		_id = id;
		_email = email;
		_location = location;
		_isDispensary = isDispensary;
		_hasDelivery = hasDelivery;
		_hasDoctor = hasDoctor;
		_takesCreditCards = takesCreditCards;
		_hasAtm = hasAtm;
		_hasSecurityGuard = hasSecGuard;
		_isHandicapAccessible = isHandicapAccessible;
		_is18plus = is18plus;
		_is21plus = is21plus;
		_featuredLevel = featureLevel;
		_hasCoupons = hasCoupons;
		_isLabTested = isLabTested;
		_hasVendors = hasVendors;
		_isOrganic = isOrganic;
		_hasPhotos = hasPhotos;
		_averageRating = averageRating;
		_totalReviews = totalReviews;
		_coupon = coupon;
		_website = website;		
		_phone = phone;
		_imageLink = imageLink;
		_menuUrl = menuLink;
	}

	public boolean isActive() { return _isActive; }
	public String getName() {
		return _name;
	}
	public String getAddress() {
		return _address;
	}
	public String getCity() {
		return _city;
	}
	public String getState() {
		return _state;
	}
	public String getZip() {
		return _zip;
	}
	public String getId() {
		return _id;
	}
	public String getEmail() {
		return _email;
	}
	public LatLng getLocation() {
		return _location;
	}
	public boolean isDispensary() {
		return _isDispensary;
	}
	public boolean hasDelivery() {
		return _hasDelivery;
	}
	public boolean hasDoctor() {
		return _hasDoctor;
	}
	public boolean takesCreditCards() {
		return _takesCreditCards;
	}
	public boolean hasAtm() {
		return _hasAtm;
	}
	public boolean hasSecurityGuard() {
		return _hasSecurityGuard;
	}
	public boolean isHandicapAccessible() {
		return _isHandicapAccessible;
	}
	public boolean is18plus() {
		return _is18plus;
	}
	public boolean is21plus() {
		return _is21plus;
	}
	/**
	 * Same cut-off as LOW in getFeatureLevel, so this is true whenever the level is not NONE.
	 */
	public boolean isFeatured() {
		return _featuredLevel >= LOW_FEATURE_LEVEL;
	}
    /**
     * Uses the first threshold the value reaches, so 750 returns MEDIUM even though it also passes
     * LOW.
     */
    public FeatureLevel getFeatureLevel() {
        return _featuredLevel >= HIGH_FEATURE_LEVEL ? FeatureLevel.HIGH
            : _featuredLevel >= MEDIUM_FEATURE_LEVEL ? FeatureLevel.MEDIUM
            : _featuredLevel >= LOW_FEATURE_LEVEL ? FeatureLevel.LOW
            : FeatureLevel.NONE;
    }
	public boolean hasCoupons() {
		return _hasCoupons;
	}
	public boolean isLabTested() {
		return _isLabTested;
	}
	public boolean hasVendors() {
		return _hasVendors;
	}
	public boolean isOrganic() {
		return _isOrganic;
	}
	public boolean hasPhotos() {
		return _hasPhotos;
	}
	public double getAverageRating() {
		return _averageRating;
	}
	public int getTotalReviews() {
		return _totalReviews;
	}
	public String getCoupon() {
		return _coupon;
	}
	public String getWebsite() {
		return _website;
	}	
	public String getPhone() {
		return _phone;
	}
	public String getImageLink() {
		return _imageLink;
	}
	public String getMenuUrl() {
		return _menuUrl;
	}
	/**
	 * Miles from the point given to the last DistanceComparator that compared this listing, or 0
	 * if none has.
	 */
	public float getDistance() {
		return _distance;
	}

	/**
	 * Parses with onlyActive false, so the first record counts even when inactive. Returns null
	 * when the array is missing or empty.
	 */
	public static Dispensary fromJsonString(String jsonString) throws JsonParseException, IOException, NumberFormatException {
        List<Dispensary> items = listFromJsonString(jsonString, false);
        return items != null && items.size() > 0 ? items.get(0) : null;
    }

    /**
     * Defaults to keeping active listings only.
     */
    public static List<Dispensary> listFromJsonString(String jsonString) throws JsonParseException, IOException, NumberFormatException {
        return listFromJsonString(jsonString, true);
    }

    /**
     * Returns an empty list, never null, when no array is found. Jackson errors, IOException and
     * NumberFormatException from coordinates propagate to the caller.
     */
    public static List<Dispensary> listFromJsonString(String jsonString, boolean onlyActive) throws JsonParseException, IOException, NumberFormatException {

        List<Dispensary> items = new ArrayList<>();

        JsonFactory jf = new JsonFactory();
        JsonParser jp = jf.createParser(jsonString);
        // Consumes the root START_OBJECT so the loop below starts on the top-level field names.
        jp.nextToken();

        // skip all tokens to the dispensaries array; input that ends before the object does throws
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            // At end of input nextToken returns null rather than END_OBJECT, so without this check
            // the loop would never end.
            if (jp.currentToken() == null) {
                throw new JsonParseException(jp, "Unexpected end-of-input");
            }
            String fieldName = jp.getCurrentName();
            if (JSON_DISPENSARIES.equals(fieldName)) {
                // Steps onto the array's START_ARRAY, so each nextToken in the next loop lands on
                // a record's START_OBJECT or the closing END_ARRAY.
                jp.nextToken();

                while (jp.nextToken() != JsonToken.END_ARRAY) {

                    // declare local variables to be used for assembling the Dispensary object.
                    boolean isActive = false;
                    String name = null;
                    String address = null;
                    String state = null;
                    String city = null;
                    String zip = null;

                    String id = null;
                    String email = null;
                    String lat = null;
                    String lon = null;

                    boolean isDispensary = false;
                    boolean hasDelivery = false;
                    boolean hasDoctor = false;
                    boolean takesCreditCards = false;
                    boolean hasAtm = false;
                    boolean hasSecurityGuard = false;
                    boolean isHandicapAccessible = false;
                    boolean is18plus = false;
                    boolean is21plus = false;
                    int featuredLevel = 0;
                    boolean hasCoupons = false;
                    boolean isLabTested = false;
                    boolean hasVendors = false;
                    boolean isOrganic = false;
                    boolean hasPhotos = false;

                    double averageRating = 0;
                    int totalReviews = 0;

                    String coupon = null;
                    String website = null;
                    String phone = null;
                    String imageLink = null;
                    String menuUrl = null;
                    LatLng location = null;

                    // For each field of the current dispensary record
                    while (jp.nextToken() != JsonToken.END_OBJECT) {

                        // The token here is FIELD_NAME, so this gets the key of the value read
                        // next.
                        String namefield = jp.getCurrentName();

                        // Move to value, or START_OBJECT/START_ARRAY
                        jp.nextToken();

                        if (JSON_STATUS.equals(namefield)) {
                            // A JSON number 1 and a string "1" both give the text "1" and set the
                            // flag, while true, 0 or "yes" leave it false.
                            isActive = "1".equals(jp.getText());
                        } else if (JSON_NAME.equals(namefield)) {
                            name = jp.getText();
                        } else if (JSON_ADDRESS.equals(namefield)) {
                            address = jp.getText();
                        } else if (JSON_CITY.equals(namefield)) {
                            city = jp.getText();
                        } else if (JSON_STATE.equals(namefield)) {
                            state = jp.getText();
                        } else if (JSON_ZIP.equals(namefield)) {
                            zip = jp.getText();
                        } else if (JSON_ID.equals(namefield)) {
                            id = jp.getText();
                        } else if (JSON_EMAIL.equals(namefield)) {
                            email = jp.getText();
                        } else if (JSON_LOCATION_LAT.equals(namefield)) {
                            lat = jp.getText();
                        } else if (JSON_LOCATION_LONG.equals(namefield)) {
                            lon = jp.getText();
                        } else if (JSON_DISPENSARY.equals(namefield)) {
                            isDispensary = "1".equals(jp.getText());
                        } else if (JSON_DELIVERY.equals(namefield)) {
                            hasDelivery = "1".equals(jp.getText());
                        } else if (JSON_DOCTOR.equals(namefield)) {
                            hasDoctor = "1".equals(jp.getText());
                        } else if (JSON_CREDIT_CARDS.equals(namefield)) {
                            takesCreditCards = "1".equals(jp.getText());
                        } else if (JSON_ATM.equals(namefield)) {
                            hasAtm = "1".equals(jp.getText());
                        } else if (JSON_SECURITY_GUARD.equals(namefield)) {
                            hasSecurityGuard = "1".equals(jp.getText());
                        } else if (JSON_HANDICAP_ACCESSIBLE.equals(namefield)) {
                            isHandicapAccessible = "1".equals(jp.getText());
                        } else if (JSON_18_PLUS.equals(namefield)) {
                            is18plus = "1".equals(jp.getText());
                        } else if (JSON_21_PLUS.equals(namefield)) {
                            is21plus = "1".equals(jp.getText());
                        } else if (JSON_FEATURED.equals(namefield)) {
                            // getValueAsInt also converts a numeric string, so "750" gives 750,
                            // while text it cannot convert gives 0.
                            featuredLevel = jp.getValueAsInt();
                        } else if (JSON_COUPONS.equals(namefield)) {
                            String couponValue = jp.getValueAsString("");
                            // A coupon value of zero or one character is treated as a flag, so "1"
                            // means true and anything else means false. A longer value is kept as
                            // the coupon text and also sets hasCoupons. A JSON null, object or
                            // array reads as empty, so it means no coupon.
                            if (couponValue.length() < 2) {
                                hasCoupons = "1".equals(jp.getText());
                            } else {
                                coupon = couponValue;
                                hasCoupons = true;
                            }
                        } else if (JSON_LAB_TESTED.equals(namefield)) {
                            isLabTested = "1".equals(jp.getText());
                        } else if (JSON_VENDORS.equals(namefield)) {
                            hasVendors = "1".equals(jp.getText());
                        } else if (JSON_ORGANIC.equals(namefield)) {
                            isOrganic = "1".equals(jp.getText());
                        } else if (JSON_PHOTOS.equals(namefield)) {
                            hasPhotos = "1".equals(jp.getText());
                        } else if (JSON_AVERAGE_RATING.equals(namefield)) {
                            // Reads the current token as a number directly, without the string
                            // coercion getValueAsInt gives the integer fields.
                            averageRating = jp.getDoubleValue();
                        } else if (JSON_TOTAL_REVIEWS.equals(namefield)) {
                            // Converted the same way as featured: "12" gives 12 and unconvertible
                            // text gives 0.
                            totalReviews = jp.getValueAsInt();
                        } else if (JSON_WEBSITE.equals(namefield)) {
                            website = jp.getText();
                        } else if (JSON_PHONE.equals(namefield)) {
                            phone = jp.getText();
                        } else if (JSON_IMAGE_LINK.equals(namefield)) {
                            imageLink = jp.getText();
                        } else if (JSON_MENU_URL.equals(namefield)) {
                            menuUrl = jp.getText();
                        }
                    }

                    // Both coordinates must be non-empty, or location stays null and the
                    // comparator sorts the listing last. A value like "abc" throws
                    // NumberFormatException here and fails the whole parse.
                    if (!TextUtils.isEmpty(lat) && !TextUtils.isEmpty(lon)) {
                        location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
                    }

                    // Add to list if required
                    if (isActive || !onlyActive) {
                        items.add(new Dispensary(isActive, name, address, city, state, zip, id,
                                email, location, isDispensary, hasDelivery, hasDoctor, takesCreditCards,
                                hasAtm, hasSecurityGuard, isHandicapAccessible, is18plus, is21plus,
                                featuredLevel, hasCoupons, isLabTested, hasVendors, isOrganic, hasPhotos,
                                averageRating, totalReviews, coupon, website, phone, imageLink, menuUrl));
                    }
                }
            }
        }

        return items;
	}

	/**
	 * Orders listings by straight-line distance from _fromLocation. When featured ordering is on,
	 * a higher featured level can come before distance.
	 */
	public static class DistanceComparator implements Comparator<Dispensary> {
		
		private final LatLng _fromLocation;
		private final boolean _useFeaturedLevel;
		
		public DistanceComparator(LatLng fromLocation, boolean useFeaturedLevel) {
			_fromLocation = fromLocation;
			_useFeaturedLevel = useFeaturedLevel;
		}		

		@Override
		public int compare(Dispensary lhs, Dispensary rhs) {

			float ld, rd;
			
			// One buffer for both calls to distanceBetween; each call overwrites results[0] with
			// the distance in metres.
			float[] results = new float[1];

			LatLng location = lhs.getLocation();
			if (location == null) {
				// A dispensary without a location sorts after one with a location, and two without
				// are equal. The method returns before any distance is computed.
				return rhs.getLocation() == null ? 0 : 1;
			}
			
			Location.distanceBetween(_fromLocation.latitude, _fromLocation.longitude, 
							location.latitude, location.longitude, results);
			ld = results[0];
			// Stores the distance in miles on the listing as a side effect of comparing, so
			// getDistance is filled in after a sort.
			lhs._distance = ld / 1609.34f;
						
			location = rhs.getLocation();
			// rhs has no location but lhs has one, so lhs comes first; rhs keeps whatever distance
			// it already had.
			if (location == null) {
				return -1;
			}
			
			Location.distanceBetween(_fromLocation.latitude, _fromLocation.longitude, 
							location.latitude, location.longitude, results);
			rd = results[0];
			rhs._distance = rd / 1609.34f;
			
			// Levels decide only when at least one side is featured. For lhs 900 far away and rhs
			// 0 nearby, lhs still comes first. For 400 against 450 neither is featured, so
			// distance decides. Equal levels such as 600 and 600 also fall through to distance.
			if (_useFeaturedLevel && (lhs._featuredLevel >= LOW_FEATURE_LEVEL || rhs._featuredLevel >= LOW_FEATURE_LEVEL)) {
				if (lhs._featuredLevel > rhs._featuredLevel) {
					return -1;
				}
				else if (lhs._featuredLevel < rhs._featuredLevel) {
					return 1;
				}
			}			
			
			// Compares the raw metre values, not the stored miles, and returns 0 only when they
			// are exactly equal.
			return ld < rd ? -1 : ld > rd ? 1 : 0;			
		}
		
	}

}
