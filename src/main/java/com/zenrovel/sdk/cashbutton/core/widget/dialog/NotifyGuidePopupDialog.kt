/*
 * Shows a full-screen, dimmed popup with two buttons and reports the user's choice through
 * IPopupAction. The close button reports DISMISS. The notify button reports REQUEST_NOTIFY and
 * then asks CashNotifyService to start. Click listeners are bound inside show() before
 * super.show(), so the dialog has to be displayed through show() for either button to work. The
 * dialog is cancelable, and the shown code reports nothing to popupAction when it is cancelled
 * that way.
 */
package com.zenrovel.sdk.cashbutton.core.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.service.CashNotifyService

internal class NotifyGuidePopupDialog(
    private val activity: Activity,
    private val popupAction: IPopupAction,
) : Dialog(activity, R.style.Zenrovel_Widget_Dialog_Popup), View.OnClickListener {

    enum class PopupActionType {
        DISMISS,
        REQUEST_NOTIFY,
    }

    interface IPopupAction {
        fun onAction(actionType: PopupActionType)
    }

    init {
        setContentView(R.layout.avtcb_ly_component_popup_notify_guide_dialog)
        window?.also {
            WindowManager.LayoutParams().apply {
                copyFrom(it.attributes)
                dimAmount = 0.8f
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
                windowAnimations = R.style.Zenrovel_Animation_Dialog
            }.also { params ->
                it.attributes = params
            }
        }
        setCancelable(true)
    }

    private fun onPreDialogShow() {
        // Binding runs on every show(), and setting a listener replaces the previous one, so
        // showing the dialog more than once does not stack click handlers.
        findViewById<TextView>(R.id.avt_cp_cpng_tv_notify_on).setOnClickListener(this)
        findViewById<TextView>(R.id.avt_cp_cpng_tv_popup_close).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        view?.also {
            when (it.id) {
                R.id.avt_cp_cpng_tv_popup_close -> {
                    // The dialog is dismissed before the callback runs, so the caller already sees
                    // it closing.
                    dismiss()
                    popupAction.onAction(PopupActionType.DISMISS)
                }

                R.id.avt_cp_cpng_tv_notify_on -> {
                    dismiss()
                    popupAction.onAction(PopupActionType.REQUEST_NOTIFY)
                    // The service request comes after the caller has been notified of
                    // REQUEST_NOTIFY.
                    CashNotifyService.requestNotifyService(activity, true)
                }
            }
        }
    }

    override fun show() {
        this.onPreDialogShow()
        super.show()
    }

    companion object {
        const val NAME = "AttendanceMissionPopupDialog"
    }
}
