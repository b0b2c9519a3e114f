package com.cyrono.gomsaver.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services and Google sign-in on the device (they can't be had here), as
 * two Robolectric shadows to list in {@code @Config(shadows = ...)}: {@link Availability} reports
 * Play services available, {@link Token} hands out an OAuth token for a Google account
 * (type com.google) that is in the device's AccountManager, and fails as Play services do for any
 * other name. Nothing more of Play services is stood in for.
 */
public final class GooglePlayServices {

    private GooglePlayServices() {
    }

    @Implements(GoogleApiAvailability.class)
    public static class Availability {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Implements(GoogleAuthUtil.class)
    public static class Token {
        @Implementation
        protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
            for (Account account : AccountManager.get(context).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
                if (account.name.equals(accountName)) {
                    return "ya29." + Integer.toHexString((accountName + scope).hashCode());
                }
            }
            throw new GoogleAuthException("BadUsername");
        }
    }
}
