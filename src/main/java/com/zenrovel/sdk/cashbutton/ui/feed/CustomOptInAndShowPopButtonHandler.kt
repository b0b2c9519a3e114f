/*
 * Makes the feed's opt-in button run a notification check on tap and only then pass the tap to the
 * default opt-in handling. getOptInAndShowPopButtonText supplies the label and records the host
 * when it is a MainActivity. The click handler relies on that recorded activity, so a tap before
 * the text is requested, or from another host, does nothing.
 */
package com.zenrovel.sdk.cashbutton.ui.feed

import android.app.Activity
import android.content.Context
import android.view.View
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.ui.main.MainActivity
import com.zenvitec.buzzad.benefit.presentation.feed.fab.DefaultOptInAndShowPopButtonHandler

class CustomOptInAndShowPopButtonHandler : DefaultOptInAndShowPopButtonHandler() {


    /**
     * Null unless the last context given to getOptInAndShowPopButtonText was a MainActivity.
     */
    var parentActivity: Activity? = null

    override fun getOptInAndShowPopButtonText(context: Context): String {
        LogTracer.i { "FeedMainFragment -> onOptInAndShowPopButtonClick false" }
        if (context is MainActivity) {
            parentActivity = context
        } else {
            // Cleared for other contexts so an earlier activity is not kept.
            parentActivity = null
        }
        return context.getString(R.string.zenrovel_string_cashpop_turn_on)
    }

    override fun onOptInAndShowPopButtonClick(view: View) {
        // Does nothing when no activity is recorded or it is finishing.
        parentActivity?.takeIf { !it.isFinishing }?.let {
            // The two branches differ only in which check runs and which setting gates the default
            // handling.
            if (AppConstants.Setting.AppInfo.isHaruWeatherApp()) {
                NotifyHelper.checkHaruAllowNotificationToCashPop(it) {
                    // The default click runs only if this setting is on when the callback fires;
                    // otherwise the tap ends here.
                    if (AppConstants.Setting.NotificationBar.useHaruNotification) {
                        parentActivity?.let {
                            (it as MainActivity).isLandingCheckPermission = true
                        }
                        super.onOptInAndShowPopButtonClick(view)
                    }
                }
            } else {
                NotifyHelper.checkAllowNotificationToCashPop(it) {
                    // Same gating as the other branch, but read from the account preference.
                    if (PrefRepository.Account.allowNotificationBar) {
                        parentActivity?.let {
                            (it as MainActivity).isLandingCheckPermission = true
                        }
                        super.onOptInAndShowPopButtonClick(view)
                    }
                }
            }
        }
    }
}
