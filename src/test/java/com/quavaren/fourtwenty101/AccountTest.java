package com.quavaren.fourtwenty101;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.standin.Device;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class AccountTest extends AppTestCase {

    private static AccountFragment accountTab(MainActivity activity) {
        return tab(activity, R.id.tabAccount, AccountFragment.class);
    }

    /**
     * The message is read before OK is clicked, because the click dismisses the dialog.
     */
    private static String message(AccountFragment fragment) {
        AlertDialog dialog = alert(fragment.getChildFragmentManager(), "alert");
        String message = shadowOf(dialog).getMessage().toString();
        click(dialog, POSITIVE);
        return message;
    }

    private static void logIn(AccountFragment fragment, String username, String password) {
        View view = fragment.getView();
        ((EditText) view.findViewById(R.id.accountUsernameField)).setText(username);
        ((EditText) view.findViewById(R.id.accountPasswordField)).setText(password);
        view.findViewById(R.id.accountLogInButton).performClick();
    }

    @Test
    public void logInErrorsThenLogInKeptAcrossRestartThenLogOut() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AccountFragment fragment = accountTab(controller.get());
        ViewFlipper flipper = (ViewFlipper) fragment.getView();
        logIn(fragment, "tester", "");
        assertEquals(fragment.getString(R.string.account_missing_username_or_password), message(fragment));
        logIn(fragment, "tester", "wrong");
        assertEquals(fragment.getString(R.string.account_login_failed), message(fragment));
        logIn(fragment, "tester", "secret420");
        // The login answer arrives asynchronously, so the test waits for the flipper to switch to
        // the details child.
        runUntil(() -> flipper.getDisplayedChild() == 1);
        assertEquals("tester", text(flipper, R.id.accountDetailsUsername));
        assertEquals("tester@example.com", text(flipper, R.id.accountDetailsEmail));
        NetworkImageView photo = (NetworkImageView) flipper.findViewById(R.id.accountImage);
        // The image loader hands its answers over 100 ms later, so the phone's clock has to move.
        runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The check passes only once the photo holds a loaded bitmap exactly 40 px wide, not
            // the drawable it showed while loading.
            return photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 40;
        });

        // The first activity is destroyed and Device.freshProcess is called before a new
        // MainActivity is built, so showing the details again checks that the login outlived them.
        controller.pause().stop().destroy();
        Device.freshProcess();
        fragment = accountTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        ViewFlipper again = (ViewFlipper) fragment.getView();
        assertEquals(1, again.getDisplayedChild());
        assertEquals("tester", text(again, R.id.accountDetailsUsername));

        again.findViewById(R.id.accountLogoutButton).performClick();
        // Logout switches back to the form at once, without waiting, and empties the password
        // field.
        assertEquals(0, again.getDisplayedChild());
        assertEquals("", ((EditText) again.findViewById(R.id.accountPasswordField)).getText().toString());

        // With the server stopped, the correct password now gets the login-error message instead
        // of the login-failed one.
        _server.stop();
        logIn(fragment, "tester", "secret420");
        assertEquals(fragment.getString(R.string.account_login_error), message(fragment));
    }

    /**
     * Opens the forgotten-password dialog tagged "dialog", types the address into its EditText and
     * confirms; the answer comes back as a separate alert tagged "alert".
     */
    private static AlertDialog forgotPassword(AccountFragment fragment, String email) {
        fragment.getView().findViewById(R.id.accountForgotPassword).performClick();
        AlertDialog dialog = alert(fragment.getChildFragmentManager(), "dialog");
        ((EditText) shadowOf(dialog).getView()).setText(email);
        click(dialog, POSITIVE);
        return alert(fragment.getChildFragmentManager(), "alert");
    }

    @Test
    public void forgottenPasswordRefusesAMalformedAddressAndReportsTheAnswer() {
        AccountFragment fragment = accountTab(Robolectric.buildActivity(MainActivity.class).setup().get());

        // The three addresses take the invalid-address, success and failure paths in turn, and the
        // last two answers show literal text rather than a string resource.
        AlertDialog answer = forgotPassword(fragment, "tester@");
        assertEquals(fragment.getString(R.string.account_invalid_email), shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);

        answer = forgotPassword(fragment, "tester@example.com");
        assertEquals(fragment.getString(R.string.account_forgot_password_success), shadowOf(answer).getTitle().toString());
        assertEquals("A reminder was sent to tester@example.com.", shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);

        answer = forgotPassword(fragment, "nobody@example.com");
        assertEquals(fragment.getString(R.string.account_forgot_password_failed), shadowOf(answer).getTitle().toString());
        assertEquals("No account uses that address.", shadowOf(answer).getMessage().toString());
    }

    /**
     * Fills all four sign-up fields, taps the sign-up button and returns the alert that answers,
     * waiting until it shows.
     */
    private static AlertDialog signUp(SignUpActivity activity, String email, String username, String password, String confirmation) {
        ((EditText) activity.findViewById(R.id.signUpEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.signUpUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.signUpPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.signUpPasswordConfirmation)).setText(confirmation);
        activity.findViewById(R.id.signUpButton).performClick();
        return alert(activity.getSupportFragmentManager(), "alert");
    }

    @Test
    public void signUpRefusesBadFieldsShowsTheRefusalAndReturnsLoggedIn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountFragment fragment = accountTab(main);
        fragment.getView().findViewById(R.id.accountSignUpButton).performClick();
        // The Account tab starts SignUpActivity for a result, and the test builds that activity
        // from the same intent so that the result can be fed back to the tab later.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        SignUpActivity activity = Robolectric.buildActivity(SignUpActivity.class, started).setup().get();

        // The four attempts are refused in turn for an empty username, an address with no
        // top-level domain, passwords that differ only in case, and a username already in use.
        AlertDialog answer = signUp(activity, "new@example.com", "", "pw", "pw");
        assertEquals(activity.getString(R.string.account_signup_missing_fields), shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);
        answer = signUp(activity, "new@example", "newbie", "pw", "pw");
        assertEquals(activity.getString(R.string.account_invalid_email), shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);
        answer = signUp(activity, "new@example.com", "newbie", "pw", "Pw");
        assertEquals(activity.getString(R.string.account_password_mismatch), shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);
        answer = signUp(activity, "new@example.com", "tester", "pw", "pw");
        assertEquals(activity.getString(R.string.account_signup_error), shadowOf(answer).getTitle().toString());
        assertEquals("That username is already taken.", shadowOf(answer).getMessage().toString());
        click(answer, POSITIVE);

        ((EditText) activity.findViewById(R.id.signUpUsername)).setText("newbie");
        // Only the username changes, and the other fields keep their last values, so this attempt
        // succeeds and the activity finishes.
        activity.findViewById(R.id.signUpButton).performClick();
        runUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result is handed to MainActivity by hand, after which the tab must show the new user
        // as logged in.
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        ViewFlipper flipper = (ViewFlipper) fragment.getView();
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("newbie", text(flipper, R.id.accountDetailsUsername));
        assertEquals("new@example.com", text(flipper, R.id.accountDetailsEmail));
    }
}
