/*
 * Receives Drive sign-in outcomes: onAuthResult on failed paths, onAuthSuccess once a token
 * exists.
 */
package com.cyrono.gomsaver.cloud.gdrive;

public interface AuthCallback {
	void onAuthResult(boolean error);
	void onAuthSuccess();
}
