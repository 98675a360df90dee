/*
 * Shows a two-page account screen in a ViewFlipper: a log-in form when logged out and the user's
 * details when logged in. onAttach needs the host activity to implement IAppFeatureProvider, which
 * supplies the request queue, progress indicator and image loader, and it builds the UserManager
 * before onCreateView uses it. Button clicks go through onClick to the log-in, sign-up, log-out
 * and forgot-password flows. A successful log-in or sign-up result calls updateViewIfLoggedIn,
 * which fills in the details and flips to the logged-in page, while log-out flips back.
 */
package com.quavaren.fourtwenty101;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.toolbox.NetworkImageView;
import com.talvetix.view.AlertDialogFragment;
import com.talvetix.view.ErrorDialogFragment;

public class AccountFragment extends Fragment implements View.OnClickListener {
	/**
	 * Marks the sign-up activity's result so onActivityResult can tell it apart from other
	 * results.
	 */
	private static final int REQUEST_SIGNUP = 21212;
	
	/**
	 * Child positions passed to setDisplayedChild, so they must match the order of children in the
	 * inflated flipper.
	 */
	private static final int FLIP_LOGGED_OUT = 0;
	private static final int FLIP_LOGGED_IN = 1;
    
    private ViewFlipper _mainView;
	private EditText _usernameField;
	private EditText _passwordField;
	private NetworkImageView _image;
	private TextView _username;
	private TextView _email;
    
    /**
     * Set in onAttach and closed in onDestroy, so it exists for the whole view lifecycle.
     */
    private UserManager _userManager;
	private IAppFeatureProvider _provider;
    
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // A host that does not implement the interface fails here, and the exception is
            // rethrown with the activity's name in its message.
            _provider = (IAppFeatureProvider) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement IAppFeatureProvider.");
        }
        
        // Must run after _provider is set, because the request queue comes from the provider.
        _userManager = UserManager.getInstance(activity, getString(R.string.user_endpoint), getString(R.string.dispensary_api_key), _provider.getRequestQueue());
    }
    
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		_mainView = (ViewFlipper) inflater.inflate(R.layout.fragment_account, parent, false);
		_usernameField = (EditText) _mainView.findViewById(R.id.accountUsernameField);
    	_passwordField = (EditText) _mainView.findViewById(R.id.accountPasswordField);
    	_image = (NetworkImageView) _mainView.findViewById(R.id.accountImage);
    	_image.setDefaultImageResId(R.drawable.no_photo);
    	_username = (TextView) _mainView.findViewById(R.id.accountDetailsUsername);
    	_email = (TextView) _mainView.findViewById(R.id.accountDetailsEmail);
    	_mainView.findViewById(R.id.accountForgotPassword).setOnClickListener(this);
    	_mainView.findViewById(R.id.accountLogInButton).setOnClickListener(this);
    	_mainView.findViewById(R.id.accountSignUpButton).setOnClickListener(this);
    	_mainView.findViewById(R.id.accountLogoutButton).setOnClickListener(this);
    	// A user who is already logged in sees the details at once, and otherwise the flipper
    	// keeps the child it shows by default.
    	updateViewIfLoggedIn();
		return _mainView;
	}
    
    public void onDestroy() {
        super.onDestroy();
        _userManager.close();
    }

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled sign-ups and other request codes are ignored, and a success only refreshes the
		// view from UserManager.
		if (requestCode == REQUEST_SIGNUP && resultCode == Activity.RESULT_OK) {
			updateViewIfLoggedIn();
		}
	}

	@Override
	public void onClick(View v) {
		// Views with other IDs fall through with no action.
		switch (v.getId()) {
		case R.id.accountForgotPassword:
			doForgotPassword();
			break;
		case R.id.accountLogInButton:
			doLogIn();
			break;
		case R.id.accountSignUpButton:
			doSignUp();
			break;
		case R.id.accountLogoutButton:
			doLogOut();
			break;
		}
	}
    
    /**
     * An empty or malformed address shows an alert and sends no request, and a valid one shows
     * progress until the listener hides it again.
     */
    public void onForgottenEmailEntered(String email) {
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
        	AlertDialogFragment.newInstance(R.string.account_invalid_email, false).show(getChildFragmentManager(), "alert");
        	return;
        }
        _provider.setProgressVisibility(true);
		_userManager.forgotPassword(email, new UserManager.ForgotPasswordListener() {

			@Override
			public void onPasswordReminderSent(boolean success, String message) {
				_provider.setProgressVisibility(false);
				String title = getString(success ? R.string.account_forgot_password_success : R.string.account_forgot_password_failed);
				// The fallback text replaces only an empty message on failure, so a success with
				// an empty message shows an empty body.
				if (!success && TextUtils.isEmpty(message)) {
					message = getString(R.string.account_forgot_password_error_message);
				}
				AlertDialogFragment.newInstance(title, message, false).show(getChildFragmentManager(), "alert");
			}
			
		});
    }
    
    private void doForgotPassword() {
    	final EditText emailField = new EditText(getActivity());
    	emailField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    	Dialog dialog = new AlertDialog.Builder(getActivity())
    		.setTitle(R.string.account_forgotten_password_title)
    		.setMessage(R.string.account_forgotten_password_message)
    		.setView(emailField)
    		.setPositiveButton(R.string.account_reset_password, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hides the keyboard before dismissing, while the field still has a window
					// token.
					setImeVisibility(false, emailField);
					dialog.dismiss();
					onForgottenEmailEntered(emailField.getText().toString());
				}
    			
			})
    		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					setImeVisibility(false, emailField);
					dialog.dismiss();
				}
    			
			})
    		.create();
    	// Wrapping the built dialog in a fragment lets the child fragment manager show and keep
    	// it.
    	ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
    	dialogFragment.setDialog(dialog);
    	dialogFragment.show(getChildFragmentManager(), "dialog");
    }
	
	private void doLogIn() {
		// The keyboard is hidden even when validation then fails.
		setImeVisibility(false, _passwordField);
		// Checks only for empty text, so whitespace-only input is sent to the server.
		if (TextUtils.isEmpty(_usernameField.getText().toString()) || TextUtils.isEmpty(_passwordField.getText().toString())) {
        	AlertDialogFragment.newInstance(R.string.account_missing_username_or_password, false).show(getChildFragmentManager(), "alert");
			return;
		}
		
		_userManager.logIn(_usernameField.getText().toString(),
			_passwordField.getText().toString(),
			new UserManager.UserLogInListener() {

				@Override
				public void onUserLogInError() {
	        		// The error callback and a false result show different alerts.
	        		AlertDialogFragment.newInstance(R.string.account_login_error, false).show(getChildFragmentManager(), "alert");
				}

				@Override
				public void onUserLogIn(boolean success) {	
					if (success) {
						// Flips to the details page only if UserManager now reports a logged-in
						// user.
						updateViewIfLoggedIn();
					} else {
		        		AlertDialogFragment.newInstance(R.string.account_login_failed, false).show(getChildFragmentManager(), "alert");
					}
				}
				
			});
	}
	
	private void doSignUp() {
		Intent intent = new Intent(getActivity(), SignUpActivity.class);
		// The result comes back through onActivityResult with REQUEST_SIGNUP.
		startActivityForResult(intent, REQUEST_SIGNUP);
	}
	
	private void doLogOut() {
		_userManager.logOut();
		// Only the password is cleared, so the username stays in the form for the next log-in.
		_passwordField.setText("");
		_mainView.setDisplayedChild(FLIP_LOGGED_OUT);
	}
	
	/**
	 * Does nothing when logged out, so it never flips back to the log-in page.
	 */
	private void updateViewIfLoggedIn() {
		if (_userManager.isLoggedIn()) {
			_username.setText(_userManager.getUsername());
			_email.setText(_userManager.getEmail());
			if (TextUtils.isEmpty(_userManager.getImageLink())) {
				_image.setImageResource(R.drawable.no_photo);
			} else {
				// The full URL is the user_image_link string with the stored image link appended.
				_image.setImageUrl(getString(R.string.user_image_link) + _userManager.getImageLink(), _provider.getImageLoader());
			}
			_mainView.setDisplayedChild(FLIP_LOGGED_IN);
		}
	}
    
    private void setImeVisibility(boolean visible, View view) {
	    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    	// If no input method service is available, the call does nothing.
    	if (imm != null) {
	        if (visible) {
	            imm.showSoftInput(view, 0);
	        } else {
	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	        }
    	}
    }
}
