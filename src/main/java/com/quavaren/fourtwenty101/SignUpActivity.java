/*
 * Collects an email, username, password and confirmation, checks them locally, then asks
 * UserManager to create the account. The checks stop at the first failure and show one alert; only
 * when all of them pass is the progress spinner shown and the request sent. The activity makes its
 * own Volley request queue and passes it to UserManager, which is closed in onStop. The activity
 * always finishes through completedSignUp: RESULT_OK after an account is created, RESULT_CANCELED
 * when the user leaves by Up or Back.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.quavaren.volley.QuavaRenVolley;
import com.talvetix.view.AlertDialogFragment;

public class SignUpActivity extends ActionBarActivity
			implements View.OnClickListener {

	private UserManager _userManager;
	private RequestQueue _requestQueue;
	
	private EditText _email;
	private EditText _username;
	private EditText _password;
	private EditText _passwordConfirmation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_sign_up);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		_requestQueue = QuavaRenVolley.newRequestQueue(this);
		_userManager = UserManager.getInstance(this, getString(R.string.user_endpoint),
				getString(R.string.dispensary_api_key), _requestQueue);
		
		_email = (EditText)findViewById(R.id.signUpEmail);
		_username = (EditText)findViewById(R.id.signUpUsername);
		_password = (EditText)findViewById(R.id.signUpPassword);
		_passwordConfirmation = (EditText)findViewById(R.id.signUpPasswordConfirmation);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		_userManager.close();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up and Back both finish with RESULT_CANCELED, so the caller sees that no account was
			// made.
			completedSignUp(false);
            return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		completedSignUp(false);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.signUpButton) {
			doSignUp();
		}
	}

	private void completedSignUp(boolean createdUser) {
		setResult(createdUser ? Activity.RESULT_OK : Activity.RESULT_CANCELED);
        finish();
	}

	private void doSignUp() {
		// The keyboard is hidden first; any view's window token would do, and the email field is
		// used.
		setImeVisibility(false, _email);
		
		// Checks run in order: all fields filled, email pattern, matching passwords. Each failure
		// shows one alert and returns.
		if (TextUtils.isEmpty(_email.getText()) || TextUtils.isEmpty(_username.getText())
				|| TextUtils.isEmpty(_password.getText()) || TextUtils.isEmpty(_passwordConfirmation.getText())) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.account_signup_missing_fields, false);
            alert.show(getSupportFragmentManager(), "alert");
			return;
		}
		
		String email = _email.getText().toString();
		String username = _username.getText().toString();
		String password = _password.getText().toString();
		String confirmation = _passwordConfirmation.getText().toString();
		
		// The whole string must match Android's email address pattern, not just part of it.
		if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.account_invalid_email, false);
            alert.show(getSupportFragmentManager(), "alert");
            return;
        }
		
		// An exact, case-sensitive comparison.
		if (!password.equals(confirmation)) {
			AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.account_password_mismatch, false);
            alert.show(getSupportFragmentManager(), "alert");
			return;
	    }
		
		// The spinner stays on until the listener below runs, whatever the outcome.
		setProgressBarIndeterminateVisibility(true);
		UserManager.UserCreateListener listener = new UserManager.UserCreateListener() {
			@Override
			public void onUserCreated(boolean success, String message) {
				setProgressBarIndeterminateVisibility(false);

				if (success) {
					completedSignUp(true);
				} else {
					// With no message from UserManager, a generic error text is shown; otherwise
					// its message appears under the generic error title.
					if (TextUtils.isEmpty(message)) {
				    	AlertDialogFragment alert = AlertDialogFragment.newInstance(R.string.account_signup_error,
				    			R.string.account_signup_error_message, false);
			            alert.show(getSupportFragmentManager(), "alert");
					} else {
				    	AlertDialogFragment alert = AlertDialogFragment.newInstance(getString(R.string.account_signup_error),
				    			message, false);
			            alert.show(getSupportFragmentManager(), "alert");
					}
				}
			}
		};
		
		_userManager.createUser(username, password, email, listener);
	}
	
	/**
	 * Shows or hides the soft keyboard for the given view's window; it does nothing if there is no
	 * input method service.
	 */
	private void setImeVisibility(boolean visible, View responseView) {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			if (visible) {
				imm.showSoftInput(responseView, 0);
			} else {
				imm.hideSoftInputFromWindow(responseView.getWindowToken(), 0);
			}
		}
	}

}
