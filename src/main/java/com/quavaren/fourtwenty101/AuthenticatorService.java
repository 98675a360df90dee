/*
 * Android service that creates one Authenticator in onCreate and returns that authenticator's
 * binder to every bind request.
 */
package com.quavaren.fourtwenty101;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticatorService extends Service {
	private Authenticator _authenticator;
	
	@Override
	public void onCreate() {
		super.onCreate();
		_authenticator = new Authenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return _authenticator.getIBinder();
	}
}
