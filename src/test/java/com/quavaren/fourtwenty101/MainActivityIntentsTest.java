/*
 * Checks how MainActivity reacts to intents both at launch and through onNewIntent. The account
 * extra selects tab 3 at launch and also when it comes to a running activity. A search intent is
 * only logged and leaves tab 0 selected, even when it also carries the account extra. assertTab
 * checks both the pager's page and that only the matching tab header is selected.
 */
package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

public class MainActivityIntentsTest extends AppTestCase {

    private static void assertTab(MainActivity activity, int tab) {
        runUntil(() -> true);
        assertEquals(tab, ((ViewPager) activity.findViewById(R.id.mainPager)).getCurrentItem());
        ViewGroup tabs = (ViewGroup) activity.findViewById(R.id.mainTabs);
        // Each header must be selected exactly when its index matches the expected tab.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertEquals(i == tab, tabs.getChildAt(i).isSelected());
        }
    }

    @Test
    public void goToAccountSelectsTheAccountTabAlsoAsANewIntentAndASearchIsOnlyLogged() {
        // CLEAR_TOP and SINGLE_TOP are the flags a caller uses to bring an existing MainActivity
        // forward with this intent.
        Intent goToAccount = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        assertTab(Robolectric.buildActivity(MainActivity.class, goToAccount).setup().get(), 3);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "green")
                .putExtra(MainActivity.EXTRA_GO_TO_ACCOUNT, true);
        // pause, newIntent and resume is the order in which an intent reaches an activity that is
        // already running.
        controller.pause().newIntent(search).resume();
        assertTab(controller.get(), 0);
        // The query shows up only in the log, under the MainActivity tag.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("Query: green")));

        controller.pause().newIntent(goToAccount).resume();
        assertTab(controller.get(), 3);
    }
}
