/*
 * Callbacks for a license check: start, success, or one failure.
 */
package com.wellenia.bleandroiddevelopmentkit;

import androidx.annotation.Keep;

@Keep
public interface WelleniaBleSdkEventListener {
	void onGetMacAddress();
	void onGetMacAddressSuccess();
	void onGetMacAddressFailed();
}
