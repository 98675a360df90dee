/*
 * Base screen for writing a review of one listing: a title, comments, and five categories each
 * rated from one to five stars. The submission itself is left to a subclass through addReview.
 * onCreate closes the screen at once when no user is logged in or no listing id was passed;
 * otherwise it gathers each category's star drawables. Star taps record a value in _ratings and
 * redraw that row. Save checks the text fields and that every category is rated, then calls
 * addReview, and the subclass reports back through onReviewAdded. Back, Up, Cancel and a
 * successful add all leave through completed, which sets RESULT_OK only for the successful add.
 */
package com.quavaren.fourtwenty101;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.view.AlertDialogFragment;

public abstract class ReviewActivity extends ActionBarActivity implements View.OnClickListener
{
    /**
     * The listing id extra is required, or the screen finishes; the title extra is optional and
     * only sets the window title.
     */
    public static final String EXTRA_LISTING_ID = "com.quavaren.fourtwenty101.ListingId";
    public static final String EXTRA_LISTING_TITLE = "com.quavaren.fourtwenty101.ListingTitle";

    /**
     * Serves as both the number of stars per row and the number of rating categories, so changing
     * it changes both the drawable arrays and _ratings.
     */
    protected static final int MAX_RATING = 5;

    /**
     * Protected so subclasses can queue the request that sends the review.
     */
    protected RequestQueue _requestQueue;

    private EditText _titleField;
    private EditText _commentsField;
    private String _listingId;
    private UserManager _userManager;

    /**
     * Star drawables per category, in the order of the initRatings calls: 1 bud, 2 atmosphere, 3
     * staff, 4 accessibility, 5 price.
     */
    private Drawable[] _rating1 = new Drawable[MAX_RATING];
    private Drawable[] _rating2 = new Drawable[MAX_RATING];
    private Drawable[] _rating3 = new Drawable[MAX_RATING];
    private Drawable[] _rating4 = new Drawable[MAX_RATING];
    private Drawable[] _rating5 = new Drawable[MAX_RATING];

    /**
     * Chosen star count per category, indexed by category minus one. Each entry is 0 until its row
     * is tapped.
     */
    private int[] _ratings = new int[MAX_RATING];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_dispensary_review);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        _requestQueue = QuavaRenVolley.newRequestQueue(this);

        _userManager = UserManager.getInstance(this, getString(R.string.user_endpoint), getString(R.string.dispensary_api_key), _requestQueue);
        if(!_userManager.isLoggedIn())
        {
            Toast.makeText(this, R.string.review_must_be_logged_in, Toast.LENGTH_LONG).show();
            // completed only finishes the activity; onCreate still returns normally with the
            // fields below left null. _commentsField is null here, which setImeVisibility
            // tolerates.
            completed(false);
        }
        else
        {
            initRatings(_rating1, new int[]{ R.id.dispensaryBudStar1, R.id.dispensaryBudStar2, R.id.dispensaryBudStar3, R.id.dispensaryBudStar4, R.id.dispensaryBudStar5 });
            initRatings(_rating2, new int[]{ R.id.dispensaryAtmosphereStar1, R.id.dispensaryAtmosphereStar2, R.id.dispensaryAtmosphereStar3, R.id.dispensaryAtmosphereStar4, R.id.dispensaryAtmosphereStar5 });
            initRatings(_rating3, new int[]{ R.id.dispensaryStaffStar1, R.id.dispensaryStaffStar2, R.id.dispensaryStaffStar3, R.id.dispensaryStaffStar4, R.id.dispensaryStaffStar5 });
            initRatings(_rating4, new int[]{ R.id.dispensaryAccessibilityStar1, R.id.dispensaryAccessibilityStar2, R.id.dispensaryAccessibilityStar3, R.id.dispensaryAccessibilityStar4, R.id.dispensaryAccessibilityStar5 });
            initRatings(_rating5, new int[]{ R.id.dispensaryPriceStar1, R.id.dispensaryPriceStar2, R.id.dispensaryPriceStar3, R.id.dispensaryPriceStar4, R.id.dispensaryPriceStar5 });

            _titleField = (EditText) findViewById(R.id.dispensaryReviewTitleField);
            _commentsField = (EditText) findViewById(R.id.dispensaryReviewCommentsField);
            // Lets the comments wrap onto any number of lines instead of scrolling sideways.
            _commentsField.setHorizontallyScrolling(false);
            _commentsField.setMaxLines(Integer.MAX_VALUE);

            Intent intent = getIntent();
            if(!intent.hasExtra(EXTRA_LISTING_ID))
            {
                // Finishing here leaves _listingId null.
                completed(false);
            }
            else
            {
                _listingId = intent.getStringExtra(EXTRA_LISTING_ID);
                if(intent.hasExtra(EXTRA_LISTING_TITLE))
                {
                    this.setTitle(intent.getStringExtra(EXTRA_LISTING_TITLE));
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // _userManager is assigned before any early finish in onCreate, so it is set here on those
        // paths too.
        _userManager.close();
    }

    @Override
    public void onBackPressed()
    {
        // Replaces the default Back handling so the caller always gets an explicit
        // RESULT_CANCELED.
        completed(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        if(item.getItemId() == android.R.id.home)
        {
            completed(false);
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onClick(View v)
    {
        // Each star id maps to a (category, star count) pair. For example, the third staff star
        // calls onRatingClick(3, 3), which fills three stars in that row.
        switch(v.getId())
        {
            case R.id.dispensaryBudStar5:
                onRatingClick(1, 5);
                break;
            case R.id.dispensaryBudStar4:
                onRatingClick(1, 4);
                break;
            case R.id.dispensaryBudStar3:
                onRatingClick(1, 3);
                break;
            case R.id.dispensaryBudStar2:
                onRatingClick(1, 2);
                break;
            case R.id.dispensaryBudStar1:
                onRatingClick(1, 1);
                break;

            case R.id.dispensaryAtmosphereStar5:
                onRatingClick(2, 5);
                break;
            case R.id.dispensaryAtmosphereStar4:
                onRatingClick(2, 4);
                break;
            case R.id.dispensaryAtmosphereStar3:
                onRatingClick(2, 3);
                break;
            case R.id.dispensaryAtmosphereStar2:
                onRatingClick(2, 2);
                break;
            case R.id.dispensaryAtmosphereStar1:
                onRatingClick(2, 1);
                break;

            case R.id.dispensaryStaffStar5:
                onRatingClick(3, 5);
                break;
            case R.id.dispensaryStaffStar4:
                onRatingClick(3, 4);
                break;
            case R.id.dispensaryStaffStar3:
                onRatingClick(3, 3);
                break;
            case R.id.dispensaryStaffStar2:
                onRatingClick(3, 2);
                break;
            case R.id.dispensaryStaffStar1:
                onRatingClick(3, 1);
                break;

            case R.id.dispensaryAccessibilityStar5:
                onRatingClick(4, 5);
                break;
            case R.id.dispensaryAccessibilityStar4:
                onRatingClick(4, 4);
                break;
            case R.id.dispensaryAccessibilityStar3:
                onRatingClick(4, 3);
                break;
            case R.id.dispensaryAccessibilityStar2:
                onRatingClick(4, 2);
                break;
            case R.id.dispensaryAccessibilityStar1:
                onRatingClick(4, 1);
                break;

            case R.id.dispensaryPriceStar5:
                onRatingClick(5, 5);
                break;
            case R.id.dispensaryPriceStar4:
                onRatingClick(5, 4);
                break;
            case R.id.dispensaryPriceStar3:
                onRatingClick(5, 3);
                break;
            case R.id.dispensaryPriceStar2:
                onRatingClick(5, 2);
                break;
            case R.id.dispensaryPriceStar1:
                onRatingClick(5, 1);
                break;

            case R.id.dispensaryReviewSaveButton:
                doSave();
                break;
            case R.id.dispensaryReviewCancelButton:
                completed(false);
                break;
        }
    }

    /**
     * Text is checked before ratings, so the missing-ratings message only shows once both fields
     * have text. Whitespace-only text passes TextUtils.isEmpty. The progress indicator stays on
     * until the subclass calls onReviewAdded.
     */
    private void doSave()
    {
        setImeVisibility(false, _commentsField);

        // 0 means no error; Android resource ids are never 0.
        int errorId = 0;

        String title = _titleField.getText().toString();
        String comments = _commentsField.getText().toString();
        if(TextUtils.isEmpty(title) || TextUtils.isEmpty(comments))
        {
            errorId = R.string.review_enter_title_and_comments;
        }
        else if(!validateRatings())
        {
            errorId = R.string.review_missing_ratings;
        }

        if(errorId != 0)
        {
            AlertDialogFragment.newInstance(errorId, false).show(getSupportFragmentManager(), "alert");
        }
        else
        {
            setProgressBarIndeterminateVisibility(true);
            // Passes _ratings itself, not a copy, so later star taps change the array the subclass
            // holds.
            addReview(title, comments, _ratings);
        }
    }

    /**
     * Keeps each row's drawables so onRatingClick can change their levels later. The length check
     * ties each row to exactly MAX_RATING view ids.
     */
    private void initRatings(Drawable[] rating, int[] ids)
    {
        if(rating.length != ids.length)
        {
            throw new IllegalArgumentException("Rating array must have the same number of elements as ids.");
        }

        for(int i = 0; i < ids.length; ++i)
        {
            ImageView image = (ImageView) findViewById(ids[i]);
            rating[i] = image.getDrawable();
        }
    }

    private void completed(boolean newReview)
    {
        setImeVisibility(false, _commentsField);

        // Caller learns only whether a review was added: RESULT_OK after a successful add,
        // RESULT_CANCELED for every other exit.
        setResult(newReview ? RESULT_OK : RESULT_CANCELED);
        finish();
    }

    /**
     * rating is the category (1 to MAX_RATING) and value is the star count, which must lie in 0 to
     * MAX_RATING. With value 3, stars 0 to 2 go to level 10000, the top drawable level, and stars
     * 3 and 4 go to level 0. The row is therefore redrawn in full whether the rating rises or
     * falls.
     */
    private void onRatingClick(int rating, int value)
    {
        if(rating < 1 || rating > _ratings.length)
        {
            throw new IllegalArgumentException("Rating must be between 1 and " + MAX_RATING);
        }

        _ratings[rating - 1] = value;

        Drawable[] stars;
        switch(rating)
        {
            case 1:
                stars = _rating1;
                break;
            case 2:
                stars = _rating2;
                break;
            case 3:
                stars = _rating3;
                break;
            case 4:
                stars = _rating4;
                break;
            // The range check above means only category 5 reaches this default.
            default:
                stars = _rating5;
                break;
        }

        for(int i = 0; i < value; ++i)
        {
            stars[i].setLevel(10000);
        }

        for(int i = value; i < MAX_RATING; ++i)
        {
            stars[i].setLevel(0);
        }
    }

    /**
     * True only when every category holds at least 1. For example, {4, 0, 5, 5, 5} fails on the
     * second entry.
     */
    private boolean validateRatings()
    {
        boolean valid = false;

        for(int rating : _ratings)
        {
            if(rating < 1)
            {
                return valid;
            }
        }

        valid = true;
        return valid;
    }

    /**
     * Does nothing for a null view or when the input method service is unavailable.
     */
    private void setImeVisibility(boolean visible, View view)
    {
        if(view != null)
        {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if(inputManager != null)
            {
                if(visible)
                {
                    inputManager.showSoftInput(view, 0);
                }
                else
                {
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }
    }

    protected String getListingId()
    {
        return _listingId;
    }

    /**
     * Delegates to the UserManager; onCreate's login check ensures a user was logged in when the
     * form opened.
     */
    protected String getLoggedInUserId()
    {
        return _userManager.getId();
    }

    /**
     * Subclasses must call this when addReview finishes to clear the progress indicator. On
     * failure the screen stays open with its input intact, so the user can try again.
     */
    protected void onReviewAdded(boolean success)
    {
        setProgressBarIndeterminateVisibility(false);

        if(success)
        {
            completed(true);
        }
        else
        {
            AlertDialogFragment.newInstance(R.string.review_error_message, false).show(getSupportFragmentManager(), "alert");
        }
    }

    /**
     * Receives the raw field text and the category ratings in order, each between 1 and
     * MAX_RATING. It must eventually call onReviewAdded.
     */
    protected abstract void addReview(String title, String comments, int[] ratings);
}
