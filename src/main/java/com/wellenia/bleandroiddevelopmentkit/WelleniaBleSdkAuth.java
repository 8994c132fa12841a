/*
 * Starts a license check by building a new SdkLicenseAuthenticator on each call and running
 * authenticate(), either statically with a given Context or through an instance that keeps one.
 * Overloads taking a listener attach it first so the check can report back, and those without one
 * run with no callbacks.
 */
package com.wellenia.bleandroiddevelopmentkit;

import android.content.Context;

import androidx.annotation.Keep;

@Keep
public class WelleniaBleSdkAuth {
	
	public Context mContext;
	
								// Static function to directly call from anywhere using authentication obj
	public static void verifyLicense(final Context context, final String licenseId, final WelleniaBleSdkEventListener listener) {
		SdkLicenseAuthenticator licenseAuth = new SdkLicenseAuthenticator(context, licenseId);
		// Must be set before authenticate(), because the login task's onPreExecute reads the
		// listener when the check starts.
		licenseAuth.listener = listener;
		licenseAuth.authenticate();
	}
	
	public static void verifyLicense(final Context context, final String licenseId) {
		SdkLicenseAuthenticator licenseAuth = new SdkLicenseAuthenticator(context, licenseId);
		// Listener stays null, so every callback in the check is skipped.
		licenseAuth.authenticate();
	}
	
	public WelleniaBleSdkAuth(final Context mContext) {
		this.mContext = mContext;
	}
	
													// Per object license authentication
	public void verifyLicense(final String licenseId, final WelleniaBleSdkEventListener listener) {
		SdkLicenseAuthenticator licenseAuth = new SdkLicenseAuthenticator(mContext, licenseId);
		licenseAuth.listener = listener;
		licenseAuth.authenticate();
	}
	
	public void verifyLicense(final String licenseId) {
		SdkLicenseAuthenticator licenseAuth = new SdkLicenseAuthenticator(mContext, licenseId);
		licenseAuth.authenticate();
	}
}
