/*
 * Shows the signed-in user's profile from PrefRepository.Account and sends taps on each row to the
 * screen or dialog that edits it. onCreate reads the window-style parcel to choose between the
 * header bar and a popup close button, then points every row at the one onClick dispatcher.
 * onResume rebinds the text, so edits made in child screens appear on return. Withdrawal runs from
 * a confirm dialog to requestWithdraw, then ApiAccount.putWithDraw; on success it clears stored
 * accounts and runs FlowLogin, and withdrawAfter shows the result and closes the screen.
 */
package com.zenrovel.sdk.cashbutton.ui.profile

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.common.AttendanceMissionHelper
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.ActivityTransitionType
import com.zenrovel.sdk.cashbutton.core.entity.base.UserProviderType
import com.zenrovel.sdk.cashbutton.core.entity.base.WindowStyleType
import com.zenrovel.sdk.cashbutton.core.entity.network.response.ResVoid
import com.zenrovel.sdk.cashbutton.core.entity.parcel.WindowStyleParcel
import com.zenrovel.sdk.cashbutton.core.extension.extraParcel
import com.zenrovel.sdk.cashbutton.core.extension.makePhoneNumberFormat
import com.zenrovel.sdk.cashbutton.core.extension.start
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.flow.FlowLogin
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.repository.remote.ApiAccount
import com.zenrovel.sdk.cashbutton.core.widget.HeaderSmallView
import com.zenrovel.sdk.cashbutton.core.widget.dialog.MessageDialog
import com.zenrovel.sdk.cashbutton.ui.base.AppBaseActivity
import com.zenrovel.sdk.cashbutton.ui.invite.InviteFriendMainActivity

import org.joda.time.DateTime

class ProfileActivity : AppBaseActivity(), View.OnClickListener {

    companion object {
        const val CODE = "00100"
        const val NAME = "ProfileActivity"
        /**
         * Both window styles map to no transition. Because the when covers every WindowStyleType,
         * adding a style forces a choice here. FLAG_ACTIVITY_CLEAR_TOP means an existing
         * ProfileActivity in the task is brought forward with the activities above it cleared,
         * rather than a second copy being stacked.
         */
        fun start(activity: Activity, parcel: WindowStyleParcel) {
            with(Intent(activity, ProfileActivity::class.java)) {
                this.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // This key must match the one onCreate passes to extraParcel, or the parcel reads
                // back as null.
                this.putExtra("parcel:window-style", parcel)
                activity.start(
                    this, when (parcel.windowStyle) {
                        WindowStyleType.POPUP -> ActivityTransitionType.NONE.value
                        WindowStyleType.NORMAL -> ActivityTransitionType.NONE.value
                    },
                    false
                )
            }
        }
    }

    /**
     * No transition whatever the window style, matching the value start passes for both styles.
     */
    override val activityTransitionType: ActivityTransitionType
        get() = ActivityTransitionType.NONE

    /**
     * Stays null when the extra is absent; onCreate then leaves the header and close button as the
     * layout defines them.
     */
    private var parcel: WindowStyleParcel? = null
    /**
     * Ids not listed fall through and do nothing. Every row here must also get this listener in
     * onCreate to be reachable.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.avt_cp_pa_tv_age -> ProfileAgeActivity.start(this)
            R.id.avt_cp_pa_tv_gender -> ProfileGenderActivity.start(this)
            R.id.avt_cp_pa_tv_nickname -> ProfileNicknameActivity.start(this)
            R.id.avt_cp_pa_tv_attendance -> AttendanceMissionHelper.show(this)
            R.id.avt_cp_pa_tv_phone_number -> ProfilePhoneAuthActivity.start(this)
            R.id.avt_cp_pa_tv_invite_friend -> InviteFriendMainActivity.start(this)
            R.id.avt_cp_pa_tv_recovery_code -> ProfileRecoveryActivity.start(this)
            R.id.avt_cp_pa_tv_email_address -> ProfileEmailActivity.start(this)
            R.id.avt_cp_pa_tv_account_withdraw ->
                MessageDialog.create(this).apply {
                    this.cancelable(false)
                    this.message(R.string.zenrovel_string_account_withdraw_confirm_message)
                    this.positive(textResId = R.string.zenrovel_string_button_withdraw, callback = object : MessageDialog.IDialogEvent {
                        override fun onCallback(dialog: DialogInterface) {
                            dialog.dismiss()
                            this@ProfileActivity.requestWithdraw()
                        }
                    })
                    this.negative(textResId = R.string.zenrovel_string_button_cancel, callback = object : MessageDialog.IDialogEvent {
                        override fun onCallback(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
                    this.show()
                }
        }
    }

    /**
     * Reads every value fresh from PrefRepository on each call, so running it again after a child
     * screen saves shows the new data.
     */
    private fun bindProfile() {
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_nickname).text = PrefRepository.Account.nickname
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_recovery_code).text = PrefRepository.Account.providerUserID
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_phone_number).text = PrefRepository.Account.phoneNumber.makePhoneNumberFormat()
        // An empty stored email shows the hint string instead, inviting the user to enter one.
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_email_address).text = if (PrefRepository.Account.email.isNotEmpty()) {
            PrefRepository.Account.email
        } else {
            this.getString(R.string.zenrovel_string_enter_email_hint)
        }
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_gender).text = PrefRepository.Account.gender.toNameValue()
        // The raw birth year is written first and overwritten below whenever it parses.
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_age).text = PrefRepository.Account.birthYear
        // show the age group (e.g. 20, 30) when the birth year is a number
        try {
            // A non-numeric birth year throws NumberFormatException here and the catch shows the
            // raw string.
            val userBirthYear = PrefRepository.Account.birthYear.toInt()
            // Age counts the birth year as age 1. In year Y, a birth year of Y-24 gives 25.
            val currentAge = DateTime.now().year - userBirthYear + 1
            // Integer division rounds down to the decade, so 25 becomes 20 and 9 becomes 0.
            val userAge = currentAge / 10 * 10
            this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_age).text = when {
                // A result of 0 or less, from an age under 10 or a birth year in the future, falls
                // back to showing the raw birth year.
                userAge > 0 -> this.getString(R.string.zenrovel_string_generation_age).format(userAge)
                else -> PrefRepository.Account.birthYear
            }

        } catch (e: Exception) {
            this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_age).text = PrefRepository.Account.birthYear
        }

        // The link-recovery row and the withdraw row below use the same test, written in opposite
        // form. Both appear only for the RECOVERY provider type.
        this.findViewById<LinearLayout>(R.id.avt_cp_pa_ly_account_link_recovery).visibility =
            if (PrefRepository.Account.providerType == UserProviderType.RECOVERY) View.VISIBLE else View.GONE
        this.findViewById<LinearLayout>(R.id.avt_cp_pa_wrap_account_withdraw).visibility =
            if (PrefRepository.Account.providerType != UserProviderType.RECOVERY) View.GONE else View.VISIBLE
    }

    /**
     * On failure the fail dialog is shown and nothing local changes. On success the stored
     * accounts are cleared before FlowLogin starts, so they are gone whether that flow then
     * succeeds or fails.
     */
    private fun requestWithdraw() {
        ApiAccount.putWithDraw(object : IEnvelopeCallback<ResVoid> {
            override fun onFailure(failure: EnvelopeFailure) {
                MessageDialogHelper.confirm(this@ProfileActivity, R.string.zenrovel_string_account_withdraw_fail_message).show()
            }

            override fun onSuccess(success: ResVoid) {
                PrefRepository.instance.clearAccounts()
                FlowLogin(object : FlowLogin.IFlowCallback {
                    override fun onFailure(failureType: FlowLogin.FlowLoginFailureType) {
                        this@ProfileActivity.withdrawAfter(false)
                    }

                    override fun onSuccess() {
                        this@ProfileActivity.withdrawAfter(true)
                    }
                }).requestFlow()
            }
        })
    }

    /**
     * Runs only after the user confirms the completion dialog. The cash button is dismissed only
     * when the login flow failed. withdrawA and finish run in both cases, in that order.
     */
    internal fun withdrawAfter(success: Boolean) {
        MessageDialogHelper.confirm(this, R.string.zenrovel_string_account_withdraw_complete_message) {
            if (!success) {
                Flower.cashButtonDismiss()
            }
            // account
            Flower.withdrawA()
            // next
            this@ProfileActivity.finish()
        }.show()
    }

    // region [Activity LifeCycle]
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.avtcb_ly_profile_activity)
        // Must follow setContentView, since the branch below looks up views from this layout.
        this.parcel = this.extraParcel("parcel:window-style")
        this.parcel?.let {
            when (it.windowStyle) {
                WindowStyleType.POPUP -> {
                    this.findViewById<HeaderSmallView>(R.id.avt_cp_pa_header).toVisible(false)
                    this.findViewById<ImageView>(R.id.avt_cp_pa_popupClose).toVisible(true)
                }
                WindowStyleType.NORMAL -> {
                    this.findViewById<HeaderSmallView>(R.id.avt_cp_pa_header).toVisible(true)
                    this.findViewById<ImageView>(R.id.avt_cp_pa_popupClose).toVisible(false)
                }
            }
        }
        // The invite row is shown only when the app setting enables invites. The listener on its
        // text is still attached, but a hidden row cannot be tapped.
        this.findViewById<LinearLayout>(R.id.avt_cp_pa_wrap_invite_friend).toVisible(AppConstants.Setting.App.invite.useInvite)
        // The popup close button and the header back action both just finish, so either way out
        // leaves the same state.
        this.findViewById<ImageView>(R.id.avt_cp_pa_popupClose).setOnClickListener {
            this.finish()
        }
        this.findViewById<HeaderSmallView>(R.id.avt_cp_pa_header).actionBack {
            this.finish()
        }
        // All nine rows share this activity as their listener and are told apart by id in onClick.
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_age).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_gender).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_nickname).setOnClickListener(this)
        this.findViewById<TextView>(R.id.avt_cp_pa_tv_attendance).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_phone_number).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_invite_friend).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_recovery_code).setOnClickListener(this)
        this.findViewById<AppCompatTextView>(R.id.avt_cp_pa_tv_email_address).setOnClickListener(this)
        this.findViewById<TextView>(R.id.avt_cp_pa_tv_account_withdraw).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // Binding here instead of in onCreate refreshes the values each time a child profile
        // screen returns.
        this.bindProfile()
    } // endregion
}
