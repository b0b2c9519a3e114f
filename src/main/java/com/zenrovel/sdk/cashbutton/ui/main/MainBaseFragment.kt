/*
 * Base for fragments hosted by MainActivity. onCreate captures the host activity and builds a
 * LoadingDialog bound to it, and onStop and onDestroy dismiss that dialog. onResume logs the
 * screen and reports the concrete subclass to EventLogger. onReceiveEvent turns action names into
 * overridable hooks, which do nothing by default.
 */
package com.zenrovel.sdk.cashbutton.ui.main

import android.os.Bundle
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.platform.EventLogger
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.widget.dialog.LoadingDialog
import com.zenrovel.sdk.cashbutton.ui.base.AppBaseFragment

abstract class MainBaseFragment : AppBaseFragment() {

    lateinit var parentActivity: MainActivity
        protected set
    lateinit var loadingDialog: LoadingDialog
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host is any other activity. It must come before the dialog, which
        // is built from it.
        parentActivity = this.activity as MainActivity
        loadingDialog = LoadingDialog(parentActivity)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any exception here is logged, not rethrown. This includes an unset dialog when onCreate
        // did not finish.
        try {
            loadingDialog.dismiss()
            LogTracer.i { "${javaClass.simpleName} -> LifeCycle -> onDestroy -> loadingDialog:dismiss" }
        } catch (e: Exception) {
            LogTracer.e { "${javaClass.simpleName} -> onDestroy -> dismiss -> error -> ${e.message}" }
        }
    }

    open fun receiveProfileUpdate() {}
    open fun receiveBalanceUpdate() {}
    open fun receiveOnMark() {}
    open fun receiveHaruNotificationSetting() {}

    fun onReceiveEvent(actionName: String) {
        when (actionName) {
            // Sign-up and profile-update share one hook. Unmatched action names are ignored.
            Flower.ACTION_NAME_SIGN_UP,
            Flower.ACTION_NAME_PROFILE_UPDATE -> receiveProfileUpdate()
            Flower.ACTION_NAME_CASH_UPDATE -> receiveBalanceUpdate()
            Flower.ACTION_NAME_MENU_ON_MARK -> receiveOnMark()
            Flower.ACTION_NAME_CHANGE_HARU_NOTIFICATION_SETTING -> receiveHaruNotificationSetting()
        }
    }

    override fun onResume() {
        super.onResume()
        LogTracer.i { "${javaClass.simpleName} -> onResume()" }
        // javaClass is the subclass, so each screen is reported separately.
        EventLogger.sendEvent(this.javaClass)
    }

    override fun onStop() {
        super.onStop()
        try {
            loadingDialog.dismiss()
            LogTracer.i { "${javaClass.simpleName} -> LifeCycle -> onStop -> loadingDialog:dismiss" }
        } catch (e: Exception) {
            LogTracer.e { "${javaClass.simpleName} -> onStop -> dismiss -> error -> ${e.message}" }
        }
    }

}
