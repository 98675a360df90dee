/*
 * Keeps the signed-in user's id, username, email and image link both in fields and in a private
 * SharedPreferences file, and talks to a user web endpoint through a shared Volley RequestQueue.
 * Each network method builds a URL as endpoint plus path plus "/" plus the API key, tags the
 * request with this instance so close() can cancel it, and answers through a listener. Favorites
 * are fetched lazily into _favorites. The cache is pruned after a successful remove and dropped
 * after a successful add, so the next query refetches. logIn and createUser persist through
 * saveUser, and logOut clears both stores.
 */
package com.quavaren.fourtwenty101;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helper class for allowing users to sign up, log in, etc.
 */
public class UserManager {
    private static final String TAG = UserManager.class.getSimpleName();

    /**
     * Name of the preferences file; the PREFS_ keys below are the only entries saveUser writes to
     * it.
     */
    private static final String PREFS_NAME = "user";
    private static final String
            PREFS_ID = "id",
            PREFS_USERNAME = "username",
            PREFS_EMAIL = "email",
            PREFS_IMAGE_LINK = "imageLink";

    /**
     * A response counts as successful only when its "status" value equals "success" exactly.
     */
    private static final String
            JSON_STATUS = "status",
            JSON_SUCCESS = "success",
            JSON_USER_DATA = "customer_data";
    private static final String
            JSON_USER_ID = "customers_id",
            JSON_USER_EMAIL = "customers_email_address",
            JSON_USER_IMAGE_LINK = "customers_photo";
    private static final String
            JSON_CREATE_USER_ERROR_MESSAGE = "message",
            JSON_FORGOT_PASSWORD_MESSAGE = "text";
    /**
     * The formats fill in path segments. createuser takes email, username and password in that
     * order, which differs from the parameter order of createUser. Adding a favorite uses the user
     * id and the listing id. Removing uses the user id and the favorite's own id, not the listing
     * id.
     */
    private static final String
            USER_LOGIN = "loginuser/",
            USER_CREATE_FORMAT = "createuser/%s/%s/%s",
            USER_FORGOT_PASSWORD = "forgotpassword/",
            USER_FAVORITES = "favorites/",
            USER_ADD_FAVORITE_FORMAT = "favorites/%s/%s/0",
            USER_REMOVE_FAVORITE_FORMAT = "favorites/%s/%s";

    /**
     * Created once by getInstance and shared afterwards.
     */
    private static UserManager _instance;
    private final SharedPreferences _preferences;
    private final RequestQueue _requestQueue;
    private final String _userEndpoint, _apiKey;

    /**
     * A null _id means logged out; isLoggedIn and every favorites method check only this field.
     */
    private String _id, _username, _email, _imageLink;
    /**
     * Null means not yet loaded. Once loaded, it holds the server list sorted in reverse natural
     * order.
     */
    private List<Favorite> _favorites;

    public interface UserLogInListener {
        void onUserLogIn(boolean isLoggedIn);
        void onUserLogInError();
    }

    public interface UserCreateListener {
        void onUserCreated(boolean success, String errorMessage);
    }

    public interface ForgotPasswordListener {
        void onPasswordReminderSent(boolean success, String feedback);
    }

    public interface FavoritesListener {
        void onFavoritesLoaded(List<Dispensary> favorites);
    }

    public interface AddOrRemoveFavoriteListener {
        void onFavoriteAddedOrRemoved(boolean success);
    }

    public interface IsFavoriteListener {
        void onIsFavoriteResult(boolean isFavorite);
    }

    /**
     * The arguments are used only on the first call. Later calls return the existing instance and
     * ignore any different endpoint, key or queue.
     */
    public static synchronized UserManager getInstance(
            Context context, String userEndpoint, String apiKey, RequestQueue requestQueue) {
        if (_instance == null) {
            _instance = new UserManager(context, userEndpoint, apiKey, requestQueue);
        }
        return _instance;
    }

    private UserManager(Context context, String userEndpoint, String apiKey, RequestQueue requestQueue) {
        _preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        _userEndpoint = userEndpoint;
        // The slash is stored with the key so that it can be appended straight onto any path: a
        // key K becomes "/K".
        _apiKey = "/" + apiKey;
        _requestQueue = requestQueue;
        // Without a saved id, all user fields stay null and the manager starts logged out.
        if (_preferences.contains(PREFS_ID)) loadUser();
    }

    public boolean isLoggedIn() {
        return _id != null;
    }

    public void logOut() {
        // clear() empties the whole "user" file, not just the four keys. Queued requests are not
        // cancelled here; close() does that.
        _preferences.edit().clear().apply();
        _id = _username = _email = _imageLink = null;
        _favorites = null;
    }

    public void logIn(final String username, String password, final UserLogInListener listener) {
        // Uri.encode escapes "/" and other reserved characters, so a username or password cannot
        // split into extra path segments.
        String url = _userEndpoint +
                USER_LOGIN +
                Uri.encode(username) + "/" +
                Uri.encode(password) + _apiKey;

        JsonObjectRequest request = new JsonObjectRequest(url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A response without customer_data is treated as rejected credentials and
                        // reported as onUserLogIn(false). onUserLogInError is kept for network and
                        // parse failures.
                        if (!response.has(JSON_USER_DATA)) {
                            listener.onUserLogIn(false);
                            return;
                        }

                        try {
                            // customer_data is read as an array and only its first element is
                            // used. An empty array or a missing field throws and is reported as
                            // onUserLogInError. The username comes from the caller, not from the
                            // response.
                            JSONObject userData = response.getJSONArray(JSON_USER_DATA).getJSONObject(0);
                            _id = userData.getString(JSON_USER_ID);
                            _username = username;
                            _email = userData.getString(JSON_USER_EMAIL);
                            _imageLink = userData.getString(JSON_USER_IMAGE_LINK);
                            saveUser();
                            listener.onUserLogIn(true);
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException getting user data from log in: " + je.getMessage(), je);
                            listener.onUserLogInError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while attempting to log in: " + error.getMessage(), error);
                        listener.onUserLogInError();
                    }
                });
        request.setTag(this);
        _requestQueue.add(request);
    }

    public void createUser(final String username, final String password, final String email, final UserCreateListener listener) {
        // Email comes before username in the path because of the format string, e.g.
        // createuser/<email>/<username>/<password> followed by the key.
        String url = _userEndpoint + String.format(Locale.US, USER_CREATE_FORMAT,
                Uri.encode(email),
                Uri.encode(username),
                Uri.encode(password)) + _apiKey;

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = false;
                        String message = null;

                        try {
                            if (JSON_SUCCESS.equals(response.getString(JSON_STATUS))) {
                                // Unlike login, the new id is read from the top level of the
                                // response, not from customer_data, and the image link starts as
                                // an empty string rather than null.
                                _id = response.getString(JSON_USER_ID);
                                _username = username;
                                _email = email;
                                _imageLink = "";
                                saveUser();
                                success = true;
                            } else {
                                // On a non-success status the server's message is passed on. If
                                // that field is missing, the JSONException leaves success false
                                // and message null.
                                message = response.getString(JSON_CREATE_USER_ERROR_MESSAGE);
                            }
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException parsing response from create user: " + je.getMessage(), je);
                        }
                        listener.onUserCreated(success, message);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while attempting to create user: " + error.getMessage(), error);
                        listener.onUserCreated(false, null);
                    }
                });
        request.setTag(this);
        _requestQueue.add(request);
    }

    public void forgotPassword(String email, final ForgotPasswordListener listener) {
        String url = _userEndpoint + USER_FORGOT_PASSWORD + Uri.encode(email) + _apiKey;

        JsonObjectRequest request = new JsonObjectRequest(url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = false;
                        String message = null;
                        try {
                            // The message is read before the status, so when status is missing the
                            // listener still gets the text, with success false.
                            message = response.getString(JSON_FORGOT_PASSWORD_MESSAGE);
                            success = JSON_SUCCESS.equals(response.getString(JSON_STATUS));
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException while parsing response from forgot password: " + je.getMessage(), je);
                        }
                        listener.onPasswordReminderSent(success, message);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while requesting forgotten password: " + error.getMessage(), error);
                        listener.onPasswordReminderSent(false, null);
                    }
                });
        request.setTag(this);
        _requestQueue.add(request);
    }

    public String getId() { return _id; }
    public String getUsername() { return _username; }
    public String getEmail() { return _email; }
    public String getImageLink() { return _imageLink; }

    /**
     * Cancel any queued requests or calls
     */
    public void close() {
        // Every request built in this class, including the favorites list request, is tagged with
        // this instance, so all of them are cancelled.
        _requestQueue.cancelAll(this);
    }

    /**
     * Get the favorite dispensaries for the currently logged in user
     * @param dispensaries All known dispensaries
     * @param listener Asynchronous response
     */
    public void getFavorites(final List<Dispensary> dispensaries, final FavoritesListener listener) {
        // A null result means the favorites could not be determined: not logged in, no
        // dispensaries given, or a failed load. An empty list means none matched.
        if (_id == null || dispensaries == null || dispensaries.size() == 0) {
            listener.onFavoritesLoaded(null);
            return;
        }

        // With the cache loaded, the listener is called synchronously before this method returns;
        // otherwise it is called after the network request.
        if (_favorites != null) {
            listener.onFavoritesLoaded(collectFavorites(dispensaries));
            return;
        }

        loadFavorites(new Response.Listener<List<Favorite>>() {
                          @Override
                          public void onResponse(List<Favorite> response) {
                              listener.onFavoritesLoaded(collectFavorites(dispensaries));
                          }
                      },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFavoritesLoaded(null);
                    }
                });
    }

    public void addFavorite(final Dispensary listing, AddOrRemoveFavoriteListener listener) {
        // Adding needs no loaded cache, because the POST path uses the listing id directly.
        addOrRemoveFavorite(true, listing, listener);
    }

    public void removeFavorite(final Dispensary listing, final AddOrRemoveFavoriteListener listener) {
        if (_id == null) {
            listener.onFavoriteAddedOrRemoved(false);
            return;
        }

        // Removing needs the cache, because the DELETE path uses the favorite's own id, which is
        // only known from the loaded list.
        if (_favorites != null) {
            addOrRemoveFavorite(false, listing, listener);
            return;
        }

        loadFavorites(new Response.Listener<List<Favorite>>() {
                          @Override
                          public void onResponse(List<Favorite> response) {
                              addOrRemoveFavorite(false, listing, listener);
                          }
                      },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onFavoriteAddedOrRemoved(false);
                    }
                });
    }

    public void isFavorite(final Dispensary listing, final IsFavoriteListener listener) {
        if (_id == null) {
            // Not being logged in and a failed load both report false, the same answer as a
            // listing that is simply not a favorite.
            listener.onIsFavoriteResult(false);
            return;
        }
        if (_favorites != null) {
            listener.onIsFavoriteResult(isFavorite(listing));
            return;
        }

        loadFavorites(new Response.Listener<List<Favorite>>() {
                          @Override
                          public void onResponse(List<Favorite> response) {
                              listener.onIsFavoriteResult(isFavorite(listing));
                          }
                      },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        listener.onIsFavoriteResult(false);
                    }
                });
    }

    /**
     * Linear scan of the cached list by listing id. Before the cache is loaded it always answers
     * false.
     */
    private boolean isFavorite(Dispensary listing) {
        if (_favorites != null) {
            for (Favorite f : _favorites) {
                if (f.getListingId().equals(listing.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    private void addOrRemoveFavorite(final boolean addFavorite, final Dispensary listing, final AddOrRemoveFavoriteListener listener) {
        // This check is repeated here because addFavorite calls this method without checking login
        // itself.
        if (_id == null) {
            listener.onFavoriteAddedOrRemoved(false);
            return;
        }

        String path;
        Favorite favorite = null;
        if (addFavorite) {
            path = String.format(Locale.US, USER_ADD_FAVORITE_FORMAT, _id, listing.getId());
        } else {
            if (_favorites == null) {
                listener.onFavoriteAddedOrRemoved(false);
                return;
            }

            final String listingId = listing.getId();
            for (Favorite f : _favorites) {
                if (f.getListingId().equals(listingId)) {
                    favorite = f;
                    break;
                }
            }
            // A listing missing from the cached list fails without sending a request.
            if (favorite == null) {
                listener.onFavoriteAddedOrRemoved(false);
                return;
            }

            path = String.format(Locale.US, USER_REMOVE_FAVORITE_FORMAT, _id, favorite.getId());
        }

        // A final copy lets the response callback know which entry to drop; it stays null when
        // adding.
        final Favorite removedFavorite = favorite;

        int method = addFavorite ?
                Request.Method.POST :
                Request.Method.DELETE;
        JsonObjectRequest request = new JsonObjectRequest(method, _userEndpoint + path + _apiKey,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        boolean success = false;
                        try {
                            success = JSON_SUCCESS.equals(response.getString(JSON_STATUS));
                        } catch (JSONException je) {
                            Log.e(TAG, "JSONException parsing response adding favorite: " + je.getMessage(), je);
                        }

                        if (success) {
                            if (addFavorite) {
                                // The cache is discarded after an add because the new favorite's
                                // id is unknown until the list is fetched again. After a remove,
                                // only the matched entry is dropped.
                                _favorites = null;
                            } else if (removedFavorite != null && _favorites != null) {
                                _favorites.remove(removedFavorite);
                            }
                        }
                        listener.onFavoriteAddedOrRemoved(success);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error while adding favorite: " + error.getMessage(), error);
                        listener.onFavoriteAddedOrRemoved(false);
                    }
                });
        request.setTag(this);
        _requestQueue.add(request);
    }

    /**
     * The result follows the order of _favorites, not of dispensaries. Favorites with no matching
     * dispensary are skipped. Each matched Favorite also gets its Dispensary attached through
     * setListing. The cost is favorites × dispensaries comparisons.
     */
    private List<Dispensary> collectFavorites(List<Dispensary> dispensaries) {
        List<Dispensary> favorites;
        if (_favorites == null) {
            favorites = new ArrayList<>(0);
        } else {
            favorites = new ArrayList<>(_favorites.size());
            for (Favorite favorite : _favorites) {
                for (Dispensary d : dispensaries) {
                    if (favorite.getListingId().equals(d.getId())) {
                        favorite.setListing(d);
                        favorites.add(d);
                        break;
                    }
                }
            }
        }
        return favorites;
    }

    private void loadFavorites(final Response.Listener<List<Favorite>> listener, final Response.ErrorListener errorListener) {
        // Every caller checks _id before getting here, so this exception is thrown only if a new
        // caller skips that check.
        if (_id == null) throw new IllegalStateException(
                "Attempted to load favorites before logging in.");

        String url = _userEndpoint + USER_FAVORITES + _id + _apiKey;
        Favorite.FavoriteListRequest request = new Favorite.FavoriteListRequest(url,
                new Response.Listener<List<Favorite>>() {
            @Override
            public void onResponse(List<Favorite> response) {
                // The response list is sorted in place in reverse of Favorite's natural order,
                // stored as the cache, and the same list is passed on to the listener.
                Collections.sort(response, Collections.<Favorite>reverseOrder());
                _favorites = response;
                listener.onResponse(response);
            }
        },
        new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "Error while getting favorites: " + error.getMessage(), error);
                errorListener.onErrorResponse(error);
            }
        });
        request.setTag(this);
        _requestQueue.add(request);
    }

    private void loadUser() {
        // A missing key reads as null, so a partial file leaves only the saved fields set.
        _id = _preferences.getString(PREFS_ID, null);
        _username = _preferences.getString(PREFS_USERNAME, null);
        _email = _preferences.getString(PREFS_EMAIL, null);
        _imageLink = _preferences.getString(PREFS_IMAGE_LINK, null);
    }

    private void saveUser() {
        // apply() writes to disk asynchronously; the in-memory fields already hold the values, so
        // later reads in this process do not wait for it.
        _preferences.edit()
                .putString(PREFS_ID, _id)
                .putString(PREFS_USERNAME, _username)
                .putString(PREFS_EMAIL, _email)
                .putString(PREFS_IMAGE_LINK, _imageLink)
                .apply();
    }
}
