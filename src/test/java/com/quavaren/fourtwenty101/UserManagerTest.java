/*
 * Tests UserManager against the inherited _server: log-in and sign-up answers, adding, removing
 * and reading favorites, and switching users. The helpers turn the manager's asynchronous
 * listeners into plain return values: they collect answers in a list and call runUntil until one
 * arrives. Tests that need a session call loggedInAsTester before building the manager; favorites
 * on the server side are read back for user id "501".
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.quavaren.volley.QuavaRenVolley;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class UserManagerTest extends AppTestCase {

    private static UserManager manager() {
        Application app = RuntimeEnvironment.getApplication();
        // Takes the endpoint and API key from string resources and gives the manager a new request
        // queue.
        return UserManager.getInstance(app, app.getString(R.string.user_endpoint),
                app.getString(R.string.dispensary_api_key), QuavaRenVolley.newRequestQueue(app));
    }

    /** The stand-in's dispensary list, as the sync downloads it. */
    private static List<Dispensary> dispensaries(String... ids) throws Exception {
        // Downloads the list live from the dispensary_list_endpoint resource, blocking. It keeps
        // only entries whose id is among ids, in the server's order rather than the order of ids.
        // If an id is missing, callers doing get(0) fail.
        String url = RuntimeEnvironment.getApplication().getString(R.string.dispensary_list_endpoint);
        try (InputStream in = new URL(url).openStream()) {
            List<Dispensary> chosen = new ArrayList<>();
            for (Dispensary d : Dispensary.listFromJsonString(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                // List.of rejects null elements, so a null id here would throw.
                if (List.of(ids).contains(d.getId())) {
                    chosen.add(d);
                }
            }
            return chosen;
        }
    }

    /**
     * Maps to ids in the same order, so the assertions compare order as well as membership.
     */
    private static List<String> ids(List<Dispensary> dispensaries) {
        List<String> ids = new ArrayList<>();
        for (Dispensary d : dispensaries) {
            ids.add(d.getId());
        }
        return ids;
    }

    /**
     * Blocks until the first callback and returns its value as delivered, null included.
     */
    private static List<Dispensary> favorites(UserManager manager, List<Dispensary> dispensaries) {
        final List<List<Dispensary>> result = new ArrayList<>();
        manager.getFavorites(dispensaries, favorites -> result.add(favorites));
        runUntil(() -> !result.isEmpty());
        return result.get(0);
    }

    /** True or false as the log-in listener is told, null for an error. */
    private static Boolean logIn(UserManager manager, String username, String password) {
        final List<Boolean> answers = new ArrayList<>();
        manager.logIn(username, password, new UserManager.UserLogInListener() {
            @Override
            public void onUserLogIn(boolean isLoggedIn) {
                // A refusal arrives as an answer with false; only onUserLogInError records null.
                answers.add(isLoggedIn);
            }

            @Override
            public void onUserLogInError() {
                answers.add(null);
            }
        });
        // Only the first answer counts; any later callback is ignored.
        runUntil(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void aLogInAnswerWithoutCustomerDataIsARefusalAndKeepsNoUser() {
        UserManager manager = manager();
        // A wrong password gives Boolean.FALSE rather than null: the server's refusal is an
        // answer, not an error.
        assertEquals(Boolean.FALSE, logIn(manager, "tester", "wrong"));
        assertFalse(manager.isLoggedIn());
        // Nothing is stored under "id" in the "user" preferences, so no user is kept for a later
        // start.
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).contains("id"));
    }

    @Test
    public void aRefusedSignUpPassesTheServersMessageOnAndLogsNoOneIn() {
        UserManager manager = manager();
        final List<String> messages = new ArrayList<>();
        // Joins the flag and the server's message into one string, so one assertion checks both.
        manager.createUser("tester", "pw", "other@example.com", (success, message) -> messages.add(success + " " + message));
        runUntil(() -> !messages.isEmpty());
        assertEquals("false That username is already taken.", messages.get(0));
        assertFalse(manager.isLoggedIn());
    }

    @Test
    public void favoritesAreCollectedFromTheGivenListNewestFirst() throws Exception {
        loggedInAsTester();
        UserManager manager = manager();
        final List<Boolean> added = new ArrayList<>();
        // Adds 105 and waits for confirmation before reading the favorites back.
        manager.addFavorite(dispensaries("105").get(0), added::add);
        runUntil(() -> !added.isEmpty());

        // The user already has 102 as a favorite, so after adding 105 the list is 105, 102 (newest
        // first), and 101 is left out. Without 105 in the given list, only 102 comes back. An
        // empty input yields null, not an empty list.
        assertEquals(List.of("105", "102"), ids(favorites(manager, dispensaries("101", "102", "105"))));
        assertEquals(List.of("102"), ids(favorites(manager, dispensaries("101", "102"))));
        assertNull(favorites(manager, new ArrayList<>()));
    }

    @Test
    public void removingAListingThatIsNoFavoriteFailsAndLeavesTheServerAlone() throws Exception {
        loggedInAsTester();
        UserManager manager = manager();
        final List<Boolean> removed = new ArrayList<>();
        // 101 is not among this user's favorites, so the removal is answered false.
        manager.removeFavorite(dispensaries("101").get(0), removed::add);
        runUntil(() -> !removed.isEmpty());
        assertEquals(Boolean.FALSE, removed.get(0));
        // The server still holds exactly one favorite for user 501, so the failed removal sent no
        // change.
        assertEquals(1, _server.getFavorites("501").size());
    }

    @Test
    public void afterALogOutTheNextUsersFavoritesAreTheirOwn() throws Exception {
        loggedInAsTester();
        UserManager manager = manager();
        // Reading once first means any favorites the manager keeps from the first user would have
        // to be dropped on logOut.
        assertEquals(List.of("102"), ids(favorites(manager, dispensaries("101", "102"))));
        manager.logOut();
        assertEquals(Boolean.TRUE, logIn(manager, "greenthumb", "kindbud88"));
        // The second user gets 101 instead of 102 from the same input, so nothing carries over
        // from the first session.
        assertEquals(List.of("101"), ids(favorites(manager, dispensaries("101", "102"))));
    }
}
