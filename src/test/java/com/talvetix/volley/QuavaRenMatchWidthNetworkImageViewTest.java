/*
 * Checks that the view keeps a 2:1 size while it fits inside a maximum width and height, whether
 * they are set in code or read from the maxHeight layout attribute.
 */
package com.talvetix.volley;

import static com.talvetix.volley.MatchWidthNetworkImageViewTest.measure;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuavaRenMatchWidthNetworkImageViewTest {

    @Test
    public void measuresToTheImageRatioWithinTheSetMaximums() {
        QuavaRenMatchWidthNetworkImageView view = new QuavaRenMatchWidthNetworkImageView(RuntimeEnvironment.getApplication());
        // The helper's false case gives 400 by 500, and its true case gives 400 by 200, the 2:1
        // size that each limit below keeps.
        assertArrayEquals(new int[] {400, 500}, measure(view, false));
        assertArrayEquals(new int[] {400, 200}, measure(view, true));

        view.setMaxWidth(300);
        assertArrayEquals(new int[] {300, 150}, measure(view, true));
        view.setMaxHeight(100);
        // The 100 height limit now binds, so the width drops to 200 to keep 2:1, even though 300
        // is allowed.
        assertArrayEquals(new int[] {200, 100}, measure(view, true));
    }

    @Test
    public void keepsAMaximumHeightGivenInLayoutAttributes() {
        QuavaRenMatchWidthNetworkImageView view = new QuavaRenMatchWidthNetworkImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxHeight, "150px").build());
        assertArrayEquals(new int[] {300, 150}, measure(view, true));
    }
}
