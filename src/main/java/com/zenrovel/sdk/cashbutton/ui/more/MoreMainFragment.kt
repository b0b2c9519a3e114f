/*
 * Builds the "more" tab of a main screen. It inflates a layout, binds account, notification and
 * pop-service switches from PrefRepository, and routes taps on menu rows to other screens.
 * onViewCreated calls viewBaseProfileBind, which picks one of two notification binders by
 * AppConstants.Setting.AppInfo.isHaruWeatherApp; each binder sets a switch's checked state before
 * installing that switch's listener. The host activity, reached through parentActivity, holds
 * isLandingCheckPermission and refreshOfferwallList; this fragment writes them, and onResume reads
 * the first back when the user returns from a permission screen. hiddenItems mirrors
 * PrefRepository.OfferWall.hiddenItems, is reloaded on every onResume, and decides how the restore
 * button looks and what it does.
 */
package com.zenrovel.sdk.cashbutton.ui.more

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.ZenviTecBenefitHelper
import com.zenrovel.sdk.cashbutton.core.common.ChannelTalkHelper
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.UserProviderType
import com.zenrovel.sdk.cashbutton.core.entity.base.WindowStyleType
import com.zenrovel.sdk.cashbutton.core.entity.parcel.WindowStyleParcel
import com.zenrovel.sdk.cashbutton.core.extension.showToast
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.service.CashNotifyService
import com.zenrovel.sdk.cashbutton.core.widget.HeaderBaseView
import com.zenrovel.sdk.cashbutton.ui.account.register.AccountRegisterActivity
import com.zenrovel.sdk.cashbutton.ui.contact.ContactListActivity
import com.zenrovel.sdk.cashbutton.ui.faq.FaqActivity
import com.zenrovel.sdk.cashbutton.ui.license.LicenseActivity
import com.zenrovel.sdk.cashbutton.ui.main.MainBaseFragment
import com.zenrovel.sdk.cashbutton.ui.notice.NoticeListActivity
import com.zenrovel.sdk.cashbutton.ui.profile.ProfileActivity
import com.zenrovel.sdk.cashbutton.ui.terms.TermsListActivity

/**
 * The fragment is its own View.OnClickListener, so every row registered in onViewCreated goes
 * through the single onClick dispatcher, which is keyed by view id.
 */
class MoreMainFragment : MainBaseFragment(), View.OnClickListener {

    private var haruNotificationReceiverStatus: HaruNotificationSettingStatus = HaruNotificationSettingStatus.NONE
    /**
     * Offerwall entries the user has hidden. An empty array means there is nothing to restore.
     * onResume fills it from preferences, and the restore button clears both this copy and the
     * stored one.
     */
    private var hiddenItems: Array<String> = emptyArray()

    /**
     * The helper's callback reports whether the overlay permission is granted and whether the user
     * was sent to a settings screen to grant it. The pop switch follows the first value, and the
     * second decides whether the service is started or stopped right away.
     */
    internal fun checkOverLayPermissionForPop() {
        ZenviTecBenefitHelper.checkPermissionCashPop(parentActivity) { hasPermission, isLandingPermissionSetting ->
            LogTracer.i {
                "MoreMainFragment -> checkPermissionCashPop -> isLandingPermissionSetting : $isLandingPermissionSetting hasPermission : ${ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(parentActivity)} == $hasPermission"
            }
            // Stored on the activity so that onResume, after the user comes back from settings,
            // can set the pop switch from the actual permission state.
            parentActivity.isLandingCheckPermission = isLandingPermissionSetting

            requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = hasPermission

            // In the isHaruWeatherApp build, a granted permission also checks the haru notify
            // switch. If that switch was off, the assignment fires its listener and runs that
            // listener's permission check.
            if (AppConstants.Setting.AppInfo.isHaruWeatherApp && hasPermission) {
                requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).isChecked = true
            }

            // When the user was sent to settings, nothing is started or stopped here. onResume
            // later sets the pop switch, and that switch's listener can lead back into this
            // method.
            if (!isLandingPermissionSetting) {
                if (hasPermission) {
                    ZenviTecBenefitHelper.startCashPop(parentActivity)
                } else {
                    ZenviTecBenefitHelper.stopCashPop(parentActivity)
                }
            }
        }
    }

    /**
     * Only the background changes: one drawable when hiddenItems has entries, another when it is
     * empty. The button stays clickable, and onClick handles the empty case with a toast.
     */
    private fun hiddendOfferwallRestoreButtonConditionCheck() {
        requireView().findViewById<Button>(R.id.avt_cp_mmf_bt_hide_offerwall_restore).apply {
            setBackgroundResource(
                if (hiddenItems.isNotEmpty()) R.drawable.avtcb_shp_rt_0091ea_r4
                else R.drawable.avtcb_shp_rt_ced4db_r4
            )
        }
    }

    /**
     * GUEST shows the guest block and RECOVERY shows the member block with the stored nickname.
     * Any other provider type leaves both blocks with their previous visibility.
     */
    private fun viewBaseProfileBind() {
        when (PrefRepository.Account.providerType) {
            UserProviderType.GUEST -> {
                requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_account_guest).toVisible(true)
                requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_account_member).toVisible(false)
            }
            UserProviderType.RECOVERY -> {
                requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_account_guest).toVisible(false)
                requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_account_member).toVisible(true)
                requireView().findViewById<TextView>(R.id.avt_cp_mmf_tv_account_member_nickname).text = PrefRepository.Account.nickname
            }
            else -> {}
        }
        // The pop-service row is shown only when the pop box feature is enabled, although its
        // switch is still bound below either way.
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_cashpop_service).toVisible(AppConstants.Setting.PopPopBox.usePopPopBox)
        if (AppConstants.Setting.AppInfo.isHaruWeatherApp) {
            viewBindNotificationForHaruWeather()
        } else {
            viewBindNotification()
        }
    }

    /**
     * Bound only outside the isHaruWeatherApp build. It shows the single notification row, hides
     * both haru rows, and wires the notification-bar and pop switches so they depend on each
     * other.
     */
    private fun viewBindNotification() {
        LogTracer.i {
            "MoreMainFragment -> viewBindNotification()"
        }
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_notify_service).toVisible(true)
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_haru_notify_service).toVisible(false)
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_haru_full_notify_service).toVisible(false)
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_notify_service).apply {
            isChecked = PrefRepository.Account.allowNotificationBar
        }
        // Turning the bar off while the pop notification is allowed asks for confirmation.
        // Confirming stops the service and unchecks the pop switch. Cancelling checks this switch
        // again, which re-enters this listener with true and calls CashNotifyService.start.
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_notify_service).setOnCheckedChangeListener { _, isChecked ->
            if (!isChecked) {
                if (PrefRepository.Account.allowCashPopNotificationBar) {
                    MessageDialogHelper.determine(parentActivity, getString(R.string.zenrovel_string_cashpop_service_trun_off_message), R.string.zenrovel_string_button_confirm, R.string.zenrovel_string_button_cancel, {
                        CashNotifyService.stop(parentActivity)
                        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = false
                    }) {
                        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_notify_service).isChecked = true
                    }.show()
                } else {
                    // With no pop notification to lose, the bar service is stopped without asking.
                    CashNotifyService.stop(parentActivity)
                }
            } else {
                CashNotifyService.start(parentActivity)
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).apply {
            isChecked = PrefRepository.Account.allowCashPopNotificationBar
        }
        // Turning pop on first waits for the notification permission callback, because pop depends
        // on the notification bar. Turning it off stops the pop at once.
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                NotifyHelper.checkAllowNotificationToCashPop(parentActivity) {
                    // The notification switch is assigned only when it differs from the stored
                    // value, because any assignment that changes it fires that switch's listener
                    // and starts or stops the service.
                    if (requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_notify_service).isChecked != PrefRepository.Account.allowNotificationBar) {
                        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_notify_service).isChecked = PrefRepository.Account.allowNotificationBar
                    }

                    if (PrefRepository.Account.allowNotificationBar) {
                        checkOverLayPermissionForPop()
                    } else {
                        // Unchecking here fires this listener again with false, which calls
                        // stopCashPop.
                        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = false
                    }
                }
            } else {
                LogTracer.i { "MoreMainFragment -> checkPermissionCashPop !checked" }
                ZenviTecBenefitHelper.stopCashPop(parentActivity)
            }
        }
    }

    /**
     * Bound only in the isHaruWeatherApp build. It shows the two haru rows and hides the plain
     * notification row.
     */
    private fun viewBindNotificationForHaruWeather() {
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_haru_notify_service).toVisible(true)
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_haru_full_notify_service).toVisible(true)
        requireView().findViewById<LinearLayout>(R.id.avt_cp_mmf_ly_notify_service).toVisible(false)

        LogTracer.i {
            "MoreMainFragment -> viewBindNotificationForHaruWeather: -> ${PrefRepository.NotificationBar.useCash} / ${PrefRepository.NotificationBar.useCashNotify}"
        }

        // 하루 알림을 사용하지 않을 때, 관련 설정 값들 모두 OFF 처리해줌
        if (!AppConstants.Setting.NotificationBar.useHaruNotification) {
            PrefRepository.NotificationBar.useCash = false
            PrefRepository.NotificationBar.useCashNotify = false
            PrefRepository.Account.allowCashPopNotificationBar = false
            // Called after the three preference writes above, and again after each single write in
            // the listeners below.
            Flower.updatedReceivableBalance()
        }

        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).apply {
            isChecked = PrefRepository.NotificationBar.useCash
        }
        // Each haru switch waits for its own permission-check callback. In that callback the
        // switch is set to the requested value and, while haru notification is enabled, that value
        // is saved. Otherwise the switch is forced off, which fires this listener again with
        // false.
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).setOnCheckedChangeListener { _, isChecked ->
            NotifyHelper.checkHaruAllowNotificationToUseCash(parentActivity) {
                if (AppConstants.Setting.NotificationBar.useHaruNotification) {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).apply {
                        this.isChecked = isChecked
                        PrefRepository.NotificationBar.useCash = isChecked
                        Flower.updatedReceivableBalance()
                    }
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).isChecked = false
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_cash_full_notify_service).apply {
            isChecked = PrefRepository.NotificationBar.useCashNotify
        }
        // Same flow as the haru notify switch, but it saves useCashNotify instead of useCash.
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_cash_full_notify_service).setOnCheckedChangeListener { _, isChecked ->
            NotifyHelper.checkHaruAllowNotificationToUseCashNotify(parentActivity) {
                if (AppConstants.Setting.NotificationBar.useHaruNotification) {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_cash_full_notify_service).apply {
                        this.isChecked = isChecked
                        PrefRepository.NotificationBar.useCashNotify = isChecked
                        Flower.updatedReceivableBalance()
                    }
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_cash_full_notify_service).isChecked = false
                }
            }
        }

        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).apply {
            isChecked = PrefRepository.Account.allowCashPopNotificationBar
        }
        // With haru notification enabled, checking the switch leads to the overlay permission
        // check and unchecking it stops the pop. With haru notification disabled, the switch is
        // forced off.
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).setOnCheckedChangeListener { _, isChecked ->
            NotifyHelper.checkHaruAllowNotificationToCashPop(parentActivity) {
                if (AppConstants.Setting.NotificationBar.useHaruNotification) {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = isChecked
                    if (isChecked) {
                        checkOverLayPermissionForPop()
                    } else {
                        ZenviTecBenefitHelper.stopCashPop(parentActivity)
                    }
                } else {
                    requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = false
                }
            }
        }
    }

    /**
     * Rebinds the whole account and notification area. requireView throws IllegalStateException
     * when no view exists, which the catch logs. A rebind replaces the listeners, but the
     * checked-state assignments run while the previous listeners are still attached.
     */
    override fun receiveProfileUpdate() {
        try {
            viewBaseProfileBind()
        } catch (e: Exception) {
            LogTracer.e { "MoreMainFragment -> receiveProfileUpdate -> Exception { ${e.message}"}
        }
    }

    /**
     * Copies the three stored values onto their switches. Each assignment fires the installed
     * listener only when the switch's state actually changes.
     */
    override fun receiveHaruNotificationSetting() {
        super.receiveHaruNotificationSetting()
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_notify_service).apply {
            isChecked = PrefRepository.NotificationBar.useCash
        }
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_haru_cash_full_notify_service).apply {
            isChecked = PrefRepository.NotificationBar.useCashNotify
        }
        requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).apply {
            isChecked = PrefRepository.Account.allowCashPopNotificationBar
        }
    }

    override fun onClick(v: View?) {
        // A null view, or an id not listed, matches no branch and does nothing.
        when (v?.id) {
            R.id.avt_cp_mmf_tv_notice -> {
                NoticeListActivity.start(parentActivity)
            }
            R.id.avt_cp_mmf_tv_terms -> {
                TermsListActivity.start(parentActivity)
            }
            R.id.avt_cp_mmf_tv_license -> {
                LicenseActivity.start(parentActivity)
            }
            R.id.avt_cp_mmf_tv_faq -> {
                FaqActivity.start(parentActivity)
            }
            R.id.avt_cp_mmf_tv_contact_reward -> {
                ContactListActivity.start(parentActivity)
            }
            R.id.avt_cp_mmf_tv_linked_my_profile -> {
                ProfileActivity.start(parentActivity, parcel = WindowStyleParcel(WindowStyleType.NORMAL))
            }
            // Both the guest name and the authenticate link open registration as a new account,
            // not as a recovery.
            R.id.avt_cp_mmf_tv_account_guest_authenticate, R.id.avt_cp_mmf_tv_account_guest_name -> {
                AccountRegisterActivity.start(parentActivity, isRecovery = false)
            }
            R.id.avt_cp_mmf_tv_suggestion -> {
                ChannelTalkHelper.open(parentActivity)
            }
            R.id.avt_cp_mmf_tv_contact_cash_button -> {
                // The contact link comes from a string resource and is handed to any app that can
                // view it.
                Intent(Intent.ACTION_VIEW).also {
                    it.data = Uri.parse(getString(R.string.zenrovel_link_cash_button_contact))
                    startActivity(it)
                }
            }
            // Clearing writes the empty array back to preferences and sets refreshOfferwallList on
            // the activity so it knows the offerwall list must be reloaded. With nothing hidden,
            // the user only sees a toast.
            R.id.avt_cp_mmf_bt_hide_offerwall_restore -> {
                if (hiddenItems.isNotEmpty()) {
                    hiddenItems = emptyArray()
                    PrefRepository.OfferWall.hiddenItems = hiddenItems

                    // hide list 버튼 재설정
                    hiddendOfferwallRestoreButtonConditionCheck()
                    parentActivity.refreshOfferwallList = true
                    parentActivity.showToast(R.string.zenrovel_string_offerwall_hide_restore_toast)
                } else {
                    parentActivity.showToast(R.string.zenrovel_string_offerwall_hide_restore_nothing_toast)
                }
            }
        }
    }

    /**
     * Inflates with a null parent, so the root's layout params are not applied; the annotation
     * silences the lint warning about that.
     */
    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.avtcb_ly_main_more_fragment, null)
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Redraws the balance shown in the header; the safe call skips the refresh if the header is
     * not found.
     */
    override fun receiveBalanceUpdate() {
        requireView().findViewById<HeaderBaseView>(R.id.avt_cp_mmf_header)?.refreshBalance()
    }

    override fun onResume() {
        super.onResume()
        // Runs only after checkOverLayPermissionForPop has set the flag and the activity is not
        // finishing. The flag is not cleared here, so each later resume repeats this step until
        // the callback stores false.
        if (parentActivity.isLandingCheckPermission && !parentActivity.isFinishing) {
            LogTracer.i { "MoreMainFragment -> onResume -> isLandingPermissionSetting : ${parentActivity.isLandingCheckPermission} hasPermission : ${ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(parentActivity)}" }
            requireView().findViewById<SwitchCompat>(R.id.avt_cp_mmf_switch_cashpop_service).isChecked = ZenviTecBenefitHelper.hasOverlayPermissionForCashPop(parentActivity)
        }

        // hide list get
        hiddenItems = PrefRepository.OfferWall.hiddenItems

        // hide list 버튼 재설정
        hiddendOfferwallRestoreButtonConditionCheck()
    }

    /**
     * Binds the account and notification area before registering row clicks, so the switches hold
     * their stored values before the user can interact.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewBaseProfileBind()
        requireView().findViewById<TextView>(R.id.avt_cp_mmf_tv_version_name).text = "V1.4.4.39"
        requireView().findViewById<TextView>(R.id.avt_cp_mmf_tv_account_guest_name).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_account_guest_authenticate).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_notice).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_terms).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_license).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_faq).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_contact_reward).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_suggestion).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.avt_cp_mmf_tv_linked_my_profile).setOnClickListener(this)
        requireView().findViewById<AppCompatTextView>(R.id.avt_cp_mmf_tv_contact_cash_button).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.avt_cp_mmf_bt_hide_offerwall_restore).setOnClickListener(this)

        // The header's close action is passed through to the activity.
        requireView().findViewById<HeaderBaseView>(R.id.avt_cp_mmf_header).actionClose {
            parentActivity.actionClose()
        }
    }

    companion object {

        const val CODE: String = "00000"

        const val NAME: String = "MoreMainFragment"

        /**
         * Returns a new fragment with no arguments.
         */
        fun createInstance(): MoreMainFragment {
            return MoreMainFragment()
        }
    }

    /**
     * Four notification-setting states; the fragment's field starts at NONE.
     */
    enum class HaruNotificationSettingStatus {
        USE_CASH,
        USE_CASH_NOTIFY,
        USE_CASH_POP,
        NONE;
    }
}
