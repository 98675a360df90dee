/*
 * Models one strain record parsed from JSON and supplies two Volley GET requests that fetch and
 * parse such records. listFromJsonString streams the text with a Jackson parser, gathers each
 * object's known keys into locals, and builds one immutable Strain per object through the private
 * constructor. fromJsonString narrows that list to its first entry. Each request class decodes the
 * response body, calls one of those two parsers inside parseNetworkResponse, and turns any parsing
 * failure into a ParseError for its error listener.
 */
package com.quavaren.fourtwenty101;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances are immutable: every field is final and set once in the private constructor, and the
 * only call to that constructor is in listFromJsonString. The natural order compares names, so
 * sorting a list of strains orders them by name.
 */
public class Strain implements Comparable<Strain> {

    // JSON fields
    private static final String JSON_STRAINS = "strains";
    /**
     * Keys are matched with String.equals, so each must equal the server's key exactly, including
     * case; a key spelled differently is ignored and its field keeps its default.
     */
    private static final String JSON_ID = "id";
    private static final String JSON_NAME = "name";
    private static final String JSON_GENETICS = "genetics";
    private static final String JSON_GENOTYPE = "genotype";
    private static final String JSON_DESCRIPTION = "description";
    private static final String JSON_IMAGE_LINK = "image";
    private static final String JSON_SATIVA = "sativa";
    private static final String JSON_INDICA = "indica";
    private static final String JSON_HYBRID = "hybrid";
    /**
     * Each weekN_M key sets one flag named after its lower bound, e.g. "week8_9" sets _isWeek8,
     * and "week14_plus" sets _isWeek14.
     */
    private static final String JSON_WEEK_6_7 = "week6_7";
    private static final String JSON_WEEK_7_8 = "week7_8";
    private static final String JSON_WEEK_8_9 = "week8_9";
    private static final String JSON_WEEK_9_10 = "week9_10";
    private static final String JSON_WEEK_10_11 = "week10_11";
    private static final String JSON_WEEK_11_12 = "week11_12";
    private static final String JSON_WEEK_12_13 = "week12_13";
    private static final String JSON_WEEK_13_14 = "week13_14";
    private static final String JSON_WEEK_14_PLUS = "week14_plus";
    private static final String JSON_LOW_YIELD = "low_yield";
    private static final String JSON_AVERAGE_YIELD = "avg_yield";
    private static final String JSON_HIGH_YIELD = "high_yield";
    private static final String JSON_PHOTOPERIOD = "photoperiod";
    private static final String JSON_AUTOFLOWER = "autoflower";
    private static final String JSON_YIELD = "yield";
    private static final String JSON_FLOWERING_TYPE = "floweringtype";
    private static final String JSON_FLOWERING_TIME = "floweringtime";
    private static final String JSON_AVERAGE_RATING = "avarage_rating";
    private static final String JSON_TOTAL_REVIEWS = "totalReviewsPerListing";

    /**
     * Each string stays null when the JSON object omits its key, so any caller reading these
     * getters must allow null.
     */
    private final String _id;
    private final String _name;
    private final String _genetics;
    private final String _genotype;
    private final String _description;
    private final String _imageLink;
    private final boolean _isSativa;
    private final boolean _isIndica;
    private final boolean _isHybrid;
    private final boolean _isWeek6;
    private final boolean _isWeek7;
    private final boolean _isWeek8;
    private final boolean _isWeek9;
    private final boolean _isWeek10;
    private final boolean _isWeek11;
    private final boolean _isWeek12;
    private final boolean _isWeek13;
    private final boolean _isWeek14;
    private final boolean _isLowYield;
    private final boolean _isAverageYield;
    private final boolean _isHighYield;
    private final boolean _isPhotoperiod;
    private final boolean _isAutoflower;
    private final String _yield;
    private final String _floweringType;
    private final String _floweringTime;
    /**
     * The rating stays 0.0 and the review count 0 when their keys are absent, so a zero here
     * cannot tell a missing key from a real zero.
     */
    private final double _averageRating;
    private final int _totalReviews;

    /**
     * Values are taken by position, and the argument order must match the call in
     * listFromJsonString exactly; most neighbouring parameters share a type, so a swap would still
     * compile.
     */
    private Strain(String id,
                   String name,
                   String genetics,
                   String genotype,
                   String description,
                   String imageLink,
                   boolean isSativa,
                   boolean isIndica,
                   boolean isHybrid,
                   boolean isWeek6,
                   boolean isWeek7,
                   boolean isWeek8,
                   boolean isWeek9,
                   boolean isWeek10,
                   boolean isWeek11,
                   boolean isWeek12,
                   boolean isWeek13,
                   boolean isWeek14,
                   boolean isLowYield,
                   boolean isAverageYield,
                   boolean isHighYield,
                   boolean isPhotoperiod,
                   boolean isAutoflower,
                   String yield,
                   String floweringType,
                   String floweringTime,
                   double averageRating,
                   int totalReviews) {
        _id = id;
        _name = name;
        _genetics = genetics;
        _genotype = genotype;
        _description = description;
        _imageLink = imageLink;
        _isSativa = isSativa;
        _isIndica = isIndica;
        _isHybrid = isHybrid;
        _isWeek6 = isWeek6;
        _isWeek7 = isWeek7;
        _isWeek8 = isWeek8;
        _isWeek9 = isWeek9;
        _isWeek10 = isWeek10;
        _isWeek11 = isWeek11;
        _isWeek12 = isWeek12;
        _isWeek13 = isWeek13;
        _isWeek14 = isWeek14;
        _isLowYield = isLowYield;
        _isAverageYield = isAverageYield;
        _isHighYield = isHighYield;
        _isPhotoperiod = isPhotoperiod;
        _isAutoflower = isAutoflower;
        _yield = yield;
        _floweringType = floweringType;
        _floweringTime = floweringTime;
        _averageRating = averageRating;
        _totalReviews = totalReviews;
    }

    @Override
    public int compareTo(Strain another) {
        // String.compareTo is case-sensitive and compares UTF-16 code units, so "Zeta" sorts
        // before "alpha". Both names must be non-null, which holds only when each parsed object
        // carried a "name" key.
        return _name.compareTo(another._name);
    }

    public String getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public String getGenetics() {
        return _genetics;
    }

    public String getGenotype() {
        return _genotype;
    }

    public String getDescription() {
        return _description;
    }

    public String getImageLink() {
        return _imageLink;
    }

    public boolean isSativa() {
        return _isSativa;
    }

    public boolean isIndica() {
        return _isIndica;
    }

    public boolean isHybrid() {
        return _isHybrid;
    }

    public boolean isWeek6() {
        return _isWeek6;
    }

    public boolean isWeek7() {
        return _isWeek7;
    }

    public boolean isWeek8() {
        return _isWeek8;
    }

    public boolean isWeek9() {
        return _isWeek9;
    }

    public boolean isWeek10() {
        return _isWeek10;
    }

    public boolean isWeek11() {
        return _isWeek11;
    }

    public boolean isWeek12() {
        return _isWeek12;
    }

    public boolean isWeek13() {
        return _isWeek13;
    }

    public boolean isWeek14() {
        return _isWeek14;
    }

    public boolean isLowYield() {
        return _isLowYield;
    }

    public boolean isAverageYield() {
        return _isAverageYield;
    }

    public boolean isHighYield() {
        return _isHighYield;
    }

    public boolean isPhotoperiod() {
        return _isPhotoperiod;
    }

    public boolean isAutoflower() {
        return _isAutoflower;
    }

    public String getYield() {
        return _yield;
    }

    public String getFloweringType() {
        return _floweringType;
    }

    public String getFloweringTime() {
        return _floweringTime;
    }

    public double getAverageRating() {
        return _averageRating;
    }

    public int getTotalReviews() {
        return _totalReviews;
    }

    /**
     * Parses the whole list and keeps only its first strain, so for input holding three strains
     * the other two are dropped; an empty array gives null rather than an exception.
     */
    public static Strain fromJsonString(String jsonString)
            throws JsonParseException, IOException, NumberFormatException {
        Strain strain = null;
        List<Strain> items = listFromJsonString(jsonString);
        if (items != null && items.size() > 0) {
            strain = items.get(0);
        }

        return strain;
    }

    /**
     * Accepts either a bare top-level array of strain objects or an object that holds such an
     * array under "strains"; anything else throws. An empty array gives an empty list, never
     * null. Fields that are absent keep their defaults: null for strings, false for flags, 0 for
     * the rating and the review count.
     */
    public static List<Strain> listFromJsonString(String jsonString)
            throws JsonParseException, IOException, NumberFormatException {
        List<Strain> items = new ArrayList<>();

        // A new factory and parser are made on each call, so the method keeps no state between
        // calls.
        JsonFactory jsonFactory = new JsonFactory();
        JsonParser jsonParser = jsonFactory.createParser(jsonString);

        // If the response is wrapped in an object, skip ahead to its strains array
        if (jsonParser.nextToken() == JsonToken.START_OBJECT) {
            // Step onto the object's first key
            jsonParser.nextToken();
            // getCurrentName returns the key only while the parser sits on that key's token or its
            // value, so this scan stops at the "strains" key itself. An object without it throws.
            while (!JSON_STRAINS.equals(jsonParser.getCurrentName())) {
                if (jsonParser.nextToken() == null) {
                    throw new JsonParseException(jsonParser, "No strains array");
                }
            }

            // After this step the parser sits on the array's START_ARRAY, so the nextToken in the
            // loop below lands on the first element, just as in the bare-array case.
            jsonParser.nextToken(); // Move to the start of the strains array
        }

        // Read objects one at a time until the end of the items array is reached
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
            // nextToken returns null at end of input, and null is not END_ARRAY, so it must be
            // caught here. For example, if the whole text is the single scalar 42, the first
            // nextToken above consumed it and this one returns null, which throws.
            if (jsonParser.currentToken() == null) {
                throw new JsonParseException(jsonParser, "Unexpected end-of-input");
            }
            // We're at the start of an object
            String id = null;
            String name = null;
            String genetics = null;
            String genotype = null;
            String description = null;
            String imageLink = null;
            // These locals are declared again for each element, so a key missing from one object
            // yields false or null here rather than the previous element's value.
            boolean isSativa = false;
            boolean isIndica = false;
            boolean isHybrid = false;
            boolean isWeek6 = false;
            boolean isWeek7 = false;
            boolean isWeek8 = false;
            boolean isWeek9 = false;
            boolean isWeek10 = false;
            boolean isWeek11 = false;
            boolean isWeek12 = false;
            boolean isWeek13 = false;
            boolean isWeek14 = false;
            boolean isLowYield = false;
            boolean isAverageYield = false;
            boolean isHighYield = false;
            boolean isPhotoperiod = false;
            boolean isAutoflower = false;
            String yield = null;
            String floweringType = null;
            String floweringTime = null;
            double averageRating = 0.0d;
            int totalReviews = 0;

            // Each pass lands on a FIELD_NAME token, so the key is read before the next line moves
            // the parser on to the value.
            while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
                // We're in an object
                String localFieldName = jsonParser.getCurrentName();
                // This single step consumes the value, so a key that matches no branch below is
                // passed over and the loop moves on to the next key.
                jsonParser.nextToken();

                if (JSON_ID.equals(localFieldName)) {
                    // getText returns the token's text whatever its type, so a numeric id 42
                    // arrives as the string "42", and a JSON null arrives as the text "null".
                    id = jsonParser.getText();
                } else if (JSON_NAME.equals(localFieldName)) {
                    name = jsonParser.getText();
                } else if (JSON_GENETICS.equals(localFieldName)) {
                    genetics = jsonParser.getText();
                } else if (JSON_GENOTYPE.equals(localFieldName)) {
                    genotype = jsonParser.getText();
                } else if (JSON_DESCRIPTION.equals(localFieldName)) {
                    description = jsonParser.getText();
                } else if (JSON_IMAGE_LINK.equals(localFieldName)) {
                    imageLink = jsonParser.getText();
                } else if (JSON_SATIVA.equals(localFieldName)) {
                    // A flag becomes true only when the value's text is exactly "1": the number 1
                    // and the string "1" both qualify, while true, "true", 0 and "01" all leave it
                    // false.
                    isSativa = "1".equals(jsonParser.getText());
                } else if (JSON_INDICA.equals(localFieldName)) {
                    isIndica = "1".equals(jsonParser.getText());
                } else if (JSON_HYBRID.equals(localFieldName)) {
                    isHybrid = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_6_7.equals(localFieldName)) {
                    isWeek6 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_7_8.equals(localFieldName)) {
                    isWeek7 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_8_9.equals(localFieldName)) {
                    isWeek8 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_9_10.equals(localFieldName)) {
                    isWeek9 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_10_11.equals(localFieldName)) {
                    isWeek10= "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_11_12.equals(localFieldName)) {
                    isWeek11 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_12_13.equals(localFieldName)) {
                    isWeek12= "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_13_14.equals(localFieldName)) {
                    isWeek13 = "1".equals(jsonParser.getText());
                } else if (JSON_WEEK_14_PLUS.equals(localFieldName)) {
                    isWeek14 = "1".equals(jsonParser.getText());
                } else if (JSON_LOW_YIELD.equals(localFieldName)) {
                    isLowYield = "1".equals(jsonParser.getText());
                } else if (JSON_AVERAGE_YIELD.equals(localFieldName)) {
                    isAverageYield= "1".equals(jsonParser.getText());
                } else if (JSON_HIGH_YIELD.equals(localFieldName)) {
                    isHighYield = "1".equals(jsonParser.getText());
                } else if (JSON_PHOTOPERIOD.equals(localFieldName)) {
                    isPhotoperiod = "1".equals(jsonParser.getText());
                } else if (JSON_AUTOFLOWER.equals(localFieldName)) {
                    isAutoflower = "1".equals(jsonParser.getText());
                } else if (JSON_YIELD.equals(localFieldName)) {
                    yield = jsonParser.getText();
                } else if (JSON_FLOWERING_TYPE.equals(localFieldName)) {
                    floweringType = jsonParser.getText();
                } else if (JSON_FLOWERING_TIME.equals(localFieldName)) {
                    floweringTime = jsonParser.getText();
                } else if (JSON_AVERAGE_RATING.equals(localFieldName)) {
                    // getDoubleValue needs a numeric token: 4.5 and 4 both work, but a quoted
                    // "4.5" makes the parser throw, and that ends the parse of the whole list.
                    averageRating = jsonParser.getDoubleValue();
                } else if (JSON_TOTAL_REVIEWS.equals(localFieldName)) {
                    // getValueAsInt converts loosely: 12 gives 12, 12.9 is truncated to 12, a
                    // quoted "12" is parsed to 12, and text that is not a number gives 0 instead
                    // of throwing.
                    totalReviews = jsonParser.getValueAsInt();
                }
            }

            // The strain is built only after its END_OBJECT is reached, so all its keys have been
            // read, and the list keeps the order of the JSON array.
            items.add(new Strain(id, name, genetics, genotype, description, imageLink, isSativa,
                    isIndica, isHybrid, isWeek6, isWeek7, isWeek8, isWeek9, isWeek10,
                    isWeek11, isWeek12, isWeek13, isWeek14, isLowYield, isAverageYield,
                    isHighYield, isPhotoperiod, isAutoflower, yield, floweringType, floweringTime,
                    averageRating, totalReviews));
        }

        return items;
    }

    /**
     * A GET request whose listener receives the full list of strains, which may be empty.
     */
    public static class StrainListRequest extends JsonRequest<List<Strain>> {

        public StrainListRequest(String feedUrl,
                                 Response.Listener<List<Strain>> listener,
                                 Response.ErrorListener errorListener) {
            // Passing null as the body sends no request payload.
            super(Request.Method.GET, feedUrl, null, listener, errorListener);
        }

        @Override
        protected Response<List<Strain>> parseNetworkResponse(NetworkResponse response) {
            Response<List<Strain>> result;
            try {
                // The charset is taken from the response's Content-Type header through
                // HttpHeaderParser, so a body encoded differently from what that header states
                // decodes wrongly.
                String jsonString = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));

                List<Strain> items = listFromJsonString(jsonString);

                // The cache entry built from the response headers lets Volley cache and revalidate
                // this response as far as those headers allow.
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
     * Works like StrainListRequest, but its listener receives only the first strain of the
     * response.
     */
    public static class StrainRequest extends JsonRequest<Strain> {

        public StrainRequest(String feedUrl,
                             Response.Listener<Strain> listener,
                             Response.ErrorListener errorListener) {
            super(Request.Method.GET, feedUrl, null, listener, errorListener);
        }

        @Override
        protected Response<Strain> parseNetworkResponse(NetworkResponse response) {
            Response<Strain> result;
            try {
                String jsonString = new String(
                        response.data, HttpHeaderParser.parseCharset(response.headers));

                Strain strain = fromJsonString(jsonString);

                // For an empty array fromJsonString returns null and the request still reports
                // success, so the listener must handle a null strain.
                result = Response.success(strain, HttpHeaderParser.parseCacheHeaders(response));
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

}
