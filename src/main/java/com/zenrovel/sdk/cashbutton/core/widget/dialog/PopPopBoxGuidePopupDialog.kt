/*
 * Guides the user through switching a CashPop service on or off with a single switch. When the
 * dialog is shown, it fills in a scrollable HTML warning text and wires the switch. Turning the
 * switch on runs a notification check, using the Haru or the default variant, whose callback
 * passes the matching notification setting to checkCashPop. Turning it off stops CashPop.
 * checkCashPop checks the overlay permission and then starts or stops CashPop. If it sends the
 * user to the settings screen instead, it sets isLandingCheckPermission so that the host's
 * onResume call re-reads the permission.
 */
package com.zenrovel.sdk.cashbutton.core.widget.dialog

import android.app.Activity
import android.app.Dialog
import android.text.method.ScrollingMovementMethod
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.common.ZenviTecBenefitHelper
import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.extension.showToast
import com.zenrovel.sdk.cashbutton.core.extension.toHtml
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository

internal class PopPopBoxGuidePopupDialog(private val activity: Activity) : Dialog(activity, R.style.Zenrovel_Widget_Dialog_Popup) {

    // set when the user was sent to the permission settings; onResume then re-reads the overlay permission
    var isLandingCheckPermission = false

    init {
        setContentView(R.layout.avtcb_ly_component_poppop_box_guide_popup_dialog)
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
        // The dialog is not cancelable, so the close image bound in show() is the only exit the
        // shown code offers.
        setCancelable(false)
    }

    internal fun checkCashPop(useNotification: Boolean) {
        // The switch is written only when its state differs, which avoids firing the
        // checked-change listener set in onPreDialogShow for a change that makes no difference.
        if (findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked != useNotification) {
            findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked = useNotification
        }

        if (useNotification) {
            ZenviTecBenefitHelper.checkPermissionCashPop(activity) { hasPermission, isRequestPermission ->
                LogTracer.i {
                    "${NAME} -> checkPermissionCashPop -> isLandingPermissionSetting : ${isRequestPermission} hasPermission : ${ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(activity)}"
                }
                // This records whether the user left for the permission screen, so that onResume
                // knows to refresh the switch.
                isLandingCheckPermission = isRequestPermission
                findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked = hasPermission
                // While the user is on the permission screen, CashPop is neither started nor
                // stopped here, and onResume only updates the switch.
                if (!isRequestPermission) {
                    if (hasPermission) {
                        ZenviTecBenefitHelper.startCashPop(activity)
                    } else {
                        ZenviTecBenefitHelper.stopCashPop(activity)
                    }
                }
            }
        } else {
            findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked = false
        }
    }

    private fun onPreDialogShow() {
        findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).trackTintList = ContextCompat.getColorStateList(context, R.color.avtcb_color_button_default)
        // ScrollingMovementMethod lets long guide text scroll inside the TextView.
        findViewById<TextView>(R.id.avt_cp_cpbgpd_warn_text).movementMethod = ScrollingMovementMethod()

        findViewById<TextView>(R.id.avt_cp_cpbgpd_warn_text).text = activity.getString(R.string.zenrovel_string_cashpop_service_guide_text).toHtml

        // The switch row is hidden when the account already allows the CashPop notification bar,
        // and the switch starts from the same preference.
        findViewById<LinearLayout>(R.id.avt_cp_cpbgpd_ly_cashpop_service).toVisible(!PrefRepository.Account.allowCashPopNotificationBar)
        findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked = PrefRepository.Account.allowCashPopNotificationBar
        findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).setOnCheckedChangeListener { _, isChecked ->
            if (AppConstants.Setting.AppInfo.isHaruWeatherApp()) {
                if (isChecked) {
                    NotifyHelper.checkHaruAllowNotificationToCashPop(activity) {
                        checkCashPop(AppConstants.Setting.NotificationBar.useHaruNotification)
                    }
                } else {
                    ZenviTecBenefitHelper.stopCashPop(activity)
                }
            } else {
                if (isChecked) {
                    NotifyHelper.checkAllowNotificationToCashPop(activity) {
                        checkCashPop(PrefRepository.Account.allowNotificationBar)
                    }
                } else {
                    ZenviTecBenefitHelper.stopCashPop(activity)
                }
            }
        }

        // The dialog still appears when the box is unavailable; the user only gets an extra toast.
        if (!AppDataStore.PopPopBox.isAvailable) {
            activity.showToast(R.string.zenrovel_string_poppop_box_toast_is_not_available_info_message)
        }
    }

    /**
     * The host must call this from its own onResume, because the dialog does not observe the
     * activity lifecycle.
     */
    fun onResume() {
        if (isLandingCheckPermission) {
            findViewById<SwitchCompat>(R.id.avt_cp_cpbgpd_switch_cashpop_service).isChecked = ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(activity)
        }
    }

    /**
     * The views are set up after super.show(), and any exception from either step is logged rather
     * than thrown.
     */
    override fun show() {
        try {
            super.show()
            onPreDialogShow()
        } catch (e: Exception) {
            LogTracer.e {
                "${NAME} -> show -> Exception: {${e.message}}"
            }
        }
        // The close listener is bound outside the try block, so it is attached even when showing
        // or setup throws, because the content view was already set in init.
        findViewById<ImageView>(R.id.avt_cp_cpbgpd_iv_close).setOnClickListener {
            this.dismiss()
        }
    }

    companion object {
        const val NAME = "PopPopBoxGuidePopupDialog"
    }
}
