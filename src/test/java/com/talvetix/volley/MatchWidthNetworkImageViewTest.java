/*
 * Checks how MatchWidthNetworkImageView measures itself. Width fills the exact width offered
 * unless a maximum width is lower, and height follows the image's aspect ratio. A maximum height
 * caps the height and narrows the width to keep the ratio. One test covers maxHeight read from
 * layout attributes.
 */
package com.talvetix.volley;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MatchWidthNetworkImageViewTest {

    /** Measures the view at 400 wide and 500 high, with a 200x100 image if asked; gives {width, height}. */
    static int[] measure(ImageView view, boolean withImage) {
        // The intrinsic size is asserted so the 2:1 ratio is known and not scaled by screen
        // density.
        if (withImage) {
            BitmapDrawable image = new BitmapDrawable(view.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
            assertEquals(200, image.getIntrinsicWidth());
            assertEquals(100, image.getIntrinsicHeight());
            view.setImageDrawable(image);
        }
        // Width is given exactly as 400, height at most 500.
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void measuresToTheImageRatioWithinTheSetMaximums() {
        MatchWidthNetworkImageView view = new MatchWidthNetworkImageView(RuntimeEnvironment.getApplication());
        // Without an image the height is 0.
        assertArrayEquals(new int[] {400, 0}, measure(view, false));
        // 400 wide at a 200:100 ratio gives 200 high.
        assertArrayEquals(new int[] {400, 200}, measure(view, true));

        view.setMaxWidth(300);
        // Maximum width 300 gives a height of 300 / 2 = 150.
        assertArrayEquals(new int[] {300, 150}, measure(view, true));
        view.setMaxHeight(100);
        // Maximum height 100 caps the height, and the width shrinks to 100 × 2 = 200 to keep the
        // ratio.
        assertArrayEquals(new int[] {200, 100}, measure(view, true));
    }

    @Test
    public void keepsAMaximumHeightGivenInLayoutAttributes() {
        MatchWidthNetworkImageView view = new MatchWidthNetworkImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.maxHeight, "150px").build());
        assertArrayEquals(new int[] {300, 150}, measure(view, true));
    }
}
