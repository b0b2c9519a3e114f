/*
 * Base class for SDK screens: it closes the screen when certain app-wide broadcasts arrive, shows
 * a one-time store review prompt, and ties a loading dialog to the screen's lifecycle. onCreate
 * sets currentActivity, creates the loading dialog and registers an inner receiver for the Flower
 * filter; onDestroy unregisters that receiver. The receiver passes each non-empty action to
 * onReceiveFlower, which subclasses may override. That method queues finish through
 * postMainLooper, and finish applies the enter/exit animation pair from activityTransitionType.
 */
package com.zenrovel.sdk.cashbutton.ui.base

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.ActivityTransitionType
import com.zenrovel.sdk.cashbutton.core.extension.partnerAppName
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.widget.dialog.LoadingDialog
import com.zenrovel.sdk.cashbutton.ui.account.verify.VerifyPhoneNumberActivity
import com.zenrovel.sdk.cashbutton.ui.inspection.InspectionActivity
import com.bumptech.glide.Glide

abstract class AppBaseActivity : AppCompatActivity() {

    lateinit var currentActivity: Activity
        protected set

    private lateinit var flower: BroadcastReceiver
    lateinit var loadingDialog: LoadingDialog
        protected set
    /**
     * Built from the application context rather than this activity, so Glide does not tie its
     * requests to this screen's lifecycle.
     */
    protected val glider = Glide.with(CashButtonConfig.appContext)

    /**
     * Subclasses override this to change the closing animation. The first value of the pair is
     * passed as the enter animation and the second as the exit animation.
     */
    open val activityTransitionType = ActivityTransitionType.NONE
    override fun finish() {
        super.finish()
        // Called after super.finish so this pair replaces the default closing transition.
        overridePendingTransition(activityTransitionType.value.first, activityTransitionType.value.second)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = this
        loadingDialog = LoadingDialog(this)
        // Registered here so that onDestroy can unregister it; receiving starts as soon as
        // onCreate runs.
        this.flower = FlowerReceiver().also { registerReceiver(it, Flower.makeFlowerFilter()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception here is logged and swallowed so onDestroy always completes. This covers a
        // receiver that was never registered or a flower field that was never set.
        try {
            unregisterReceiver(flower)
        } catch (e: Exception) {
            LogTracer.e { "${this.javaClass.simpleName} -> onDestroy -> unregisterReceiver -> Exception -> ${e.message}" }
        }
        LogTracer.i { "${this::class.java.simpleName} -> onDestroy" }
    }

    private inner class FlowerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, a null action or an empty action is ignored.
            intent?.let { nIntent ->
                nIntent.action?.let { action ->
                    if (action.isNotEmpty()) {
                        onReceiveFlower(action)
                    }
                }
            }
        }
    }

    // Closes this screen on session-level broadcasts, unless it is the screen handling that event.
    open fun onReceiveFlower(actionName: String) {
        when (actionName) {
            // Queued on the main looper, so finish runs after onReceive has returned rather than
            // inside it.
            Flower.ACTION_NAME_WITHDRAW -> postMainLooper { finish() }
            Flower.ACTION_NAME_UNAUTHORIZED -> postMainLooper { finish() }
            // The inspection screen stays open for its own event, and every other screen closes.
            Flower.ACTION_NAME_INSPECTION -> when (this) {
                is InspectionActivity -> {}
                else -> postMainLooper { finish() }
            }
            Flower.ACTION_NAME_NEED_PHONE_VERIFICATION -> when (this) {
                is VerifyPhoneNumberActivity -> {}
                else -> postMainLooper { finish() }
            }
            Flower.ACTION_NAME_FORBIDDEN -> postMainLooper { finish() }
            // Actions not listed here are ignored.
            Flower.ACTION_NAME_CONFIG_UPDATE -> postMainLooper { finish() }
        }
    }

    override fun onResume() {
        super.onResume()
        if (AppConstants.Setting.App.hasCommentPopup) {
            // The flag is shared and cleared before the popup is shown, so only the first screen
            // to resume after it is set shows the prompt.
            AppConstants.Setting.App.hasCommentPopup = false
            showStoreCommentPopup()
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            // Any failure from dismiss is logged so that onStop still completes.
            loadingDialog.dismiss()
        } catch (e: Exception) {
            LogTracer.e { "loadingDialog -> dismiss -> error -> ${e.message}" }
        }
    }

    private fun showStoreCommentPopup() {
        // No popup appears when there is no store setting or when its URL is empty.
        val storeSetting = AppConstants.Setting.AppInfo.storeSetting ?: return
        val storeUrl = storeSetting.url
        if (storeUrl.isEmpty()) return
        // Falls back to partnerAppName when the configured app name is empty.
        val appName = if (AppConstants.Setting.AppInfo.name.isEmpty()) partnerAppName else AppConstants.Setting.AppInfo.name
        MessageDialogHelper.determine(this,
                getString(R.string.zenrovel_string_landing_comment, appName),
                R.string.zenrovel_string_button_comment,
                R.string.zenrovel_string_button_cancel,
                positive = {
                    val callIntent = Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl))
                    startActivity(callIntent)
                },
                negative = {}).show()
    }

    /**
     * delayTime is in milliseconds. A delay of 0 still queues the callback behind messages already
     * waiting on the main looper, and each call creates a new Handler.
     */
    open fun postMainLooper(delayTime: Long = 0, callback: () -> Unit = {}) {
        Handler(this.mainLooper).postDelayed({ callback() }, delayTime)
    }
}
