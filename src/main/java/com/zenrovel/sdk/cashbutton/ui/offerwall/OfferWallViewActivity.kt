/*
 * Shows the detail screen for one offer wall entry and handles the user's actions on it: joining,
 * checking the install, hiding, removing, and asking about a reward. onCreate reads the launch
 * parcel and fills title and reward from it, then requestImpression fetches the full entry, and
 * its success calls bindView. bindView attaches every click handler, so those actions exist only
 * after a successful impression. Each action that changes the entry reports back to the launching
 * screen through setResult, using an OfferWallActionParcel under "parcel:offerwall-action-result"
 * that carries currentPos and the new journey state. isRequestClicked links a successful click in
 * requestOfferwallClick to a single impression refresh in onResume.
 */
package com.zenrovel.sdk.cashbutton.ui.offerwall

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.common.MessageDialogHelper
import com.zenrovel.sdk.cashbutton.core.common.VerifyAccountLinkHelper
import com.zenrovel.sdk.cashbutton.core.entity.base.ActivityTransitionType
import com.zenrovel.sdk.cashbutton.core.entity.base.OfferWallJourneyType
import com.zenrovel.sdk.cashbutton.core.entity.base.OfferWallProductType
import com.zenrovel.sdk.cashbutton.core.entity.base.VerifyAccountActionType
import com.zenrovel.sdk.cashbutton.core.entity.network.request.advertising.ReqOfferWallClick
import com.zenrovel.sdk.cashbutton.core.entity.network.request.advertising.ReqOfferWallConversion
import com.zenrovel.sdk.cashbutton.core.entity.network.response.ResVoid
import com.zenrovel.sdk.cashbutton.core.entity.network.response.advertising.ResOfferWallClick
import com.zenrovel.sdk.cashbutton.core.entity.network.response.advertising.ResOfferWallImpression
import com.zenrovel.sdk.cashbutton.core.entity.parcel.OfferWallActionParcel
import com.zenrovel.sdk.cashbutton.core.entity.parcel.OfferWallParcel
import com.zenrovel.sdk.cashbutton.core.entity.parcel.RewardInquiryParcel
import com.zenrovel.sdk.cashbutton.core.extension.extraParcel
import com.zenrovel.sdk.cashbutton.core.extension.getToLocale
import com.zenrovel.sdk.cashbutton.core.extension.showToast
import com.zenrovel.sdk.cashbutton.core.extension.startResult
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.network.showDialog
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.platform.PlatformDeviceManager
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.repository.remote.ApiAdvertising
import com.zenrovel.sdk.cashbutton.core.widget.HeaderSmallView
import com.zenrovel.sdk.cashbutton.core.widget.adboard.LinearBannerView
import com.zenrovel.sdk.cashbutton.core.widget.dialog.MessageDialog
import com.zenrovel.sdk.cashbutton.ui.base.AppBaseActivity
import com.zenrovel.sdk.cashbutton.ui.contact.ContactInquiryActivity
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions

import org.joda.time.DateTime

class OfferWallViewActivity : AppBaseActivity() {
    /**
     * Launch data read from the intent extra. It is null when the extra is absent, and every
     * result parcel then falls back to position 0.
     */
    private var parcel: OfferWallParcel? = null
    /**
     * Set only after a successful click, just before the landing page opens. onResume clears it
     * and refreshes once, so later resumes do not refetch.
     */
    private var isRequestClicked: Boolean = false
    /**
     * Assigned in onCreate before the early-return check and stays empty when the parcel has no
     * id. Both the impression request and the close request send it.
     */
    private lateinit var advertiseID: String

    override val activityTransitionType: ActivityTransitionType = ActivityTransitionType.NONE

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.avtcb_ly_offerwall_view_activity)

        parcel = extraParcel(parcelName = "parcel:offerwall-view")
        advertiseID = parcel?.advertiseID ?: ""
        // A null or empty id stops setup here: a confirm dialog closes the screen. The header, the
        // preliminary binding and the impression request never run, so no action handlers get
        // attached.
        if (parcel?.advertiseID.isNullOrEmpty()) {
            MessageDialogHelper.confirm(
                this,
                getString(R.string.zenrovel_string_failed_to_participate_please_try_again)
            ) {
                finish()
            }.show()
            return
        }

        findViewById<HeaderSmallView>(R.id.avt_cp_ova_header).actionBack {
            onBackPressed()
        }

        // Fills the title and reward from the parcel so they show while the impression loads.
        // bindView later replaces them with server values.
        bindViewBefore()

        requestImpression()
    }

    /**
     * Back, from the system or from the header, finishes through supportFinishAfterTransition. Any
     * result set earlier is still delivered.
     */
    override fun onBackPressed() = supportFinishAfterTransition()

    override fun onDestroy() {
        super.onDestroy()
        // The banner view gets release, pause and resume calls that mirror this activity's
        // lifecycle.
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).release()
    }

    override fun onPause() {
        super.onPause()
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).onPause()
    }

    override fun onResume() {
        super.onResume()
        findViewById<LinearBannerView>(R.id.avt_cp_fmf_linearBannerView).onResume()

        // Runs after the user comes back from the landing page that the click flow opened. It
        // refetches the impression so the badge, close link and inquiry link reflect the new
        // participation state.
        if (isRequestClicked) {
            isRequestClicked = false
            requestImpression()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored whatever the request code is. Only request code 11002 with
        // a non-cancelled result triggers a reload.
        if (resultCode == Activity.RESULT_CANCELED) return
        if (requestCode == 11002) {
            this.requestImpression()
        }
    }

    // region ### view
    internal fun bindView(res: ResOfferWallImpression) {
        // The icon is drawn with Glide's RoundedCorners using a 24 pixel radius.
        this.glider.load(res.iconUrl)
            .apply(RequestOptions().transform(RoundedCorners(24)))
            .k(R.drawable.avtcb_vd_coin_16x16)
            .into(findViewById<ImageView>(R.id.avt_cp_ova_iv_image))
        // displayTitle wins when it is non-empty. For example, displayTitle "" with title "A"
        // shows "A".
        findViewById<TextView>(R.id.tv_offerwall_title).text =
            if (res.displayTitle.length > 0) res.displayTitle else res.title
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_reward).text =
            res.reward.getToLocale()
        findViewById<TextView>(R.id.avt_cp_ova_tv_action_type).text =
            res.actionName
        findViewById<TextView>(R.id.avt_cp_ova_tv_description).text =
            res.actionGuide
        findViewById<TextView>(R.id.avt_cp_ova_tv_detail_description).text =
            res.userGuide
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_hide).toVisible(true)
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_hide).setOnClickListener {
            MessageDialog.create(this).apply {
                cancelable(false)
                message(R.string.zenrovel_string_do_you_want_to_hide_from_the_participating_list)
                positive(R.string.zenrovel_string_button_confirm, object : MessageDialog.IDialogEvent {
                    override fun onCallback(dialog: DialogInterface) {
                        // Hidden ids are kept in preferences. An id already present is not added
                        // again, but the remove result below is still sent.
                        val hiddenList = PrefRepository.OfferWall.hiddenItems.toMutableList()
                        val contains = hiddenList.contains(res.advertiseID)
                        if (!contains) {
                            // Caps the list at 1000 entries. With exactly 1000 stored, the first
                            // and oldest entry is dropped before the append, so the size stays at
                            // 1000.
                            if (hiddenList.size >= 1000) {
                                hiddenList.removeFirst()
                            }
                            val updatedHiddenList = hiddenList + res.advertiseID
                            PrefRepository.OfferWall.hiddenItems = updatedHiddenList.toTypedArray<String>()
                        }

                        // isRemove true with state NONE lets the caller drop the row at
                        // currentPos.
                        val resultParcel = OfferWallActionParcel(
                            targetPos = parcel?.currentPos ?: 0,
                            journeyState = OfferWallJourneyType.NONE,
                            isRemove = true
                        )
                        val data = Intent().apply {
                            putExtra("parcel:offerwall-action-result", resultParcel)
                        }
                        setResult(Activity.RESULT_OK, data)
                        dialog.dismiss()
                        finish()
                    }
                })
                negative(
                    R.string.zenrovel_string_button_cancel,
                    object : MessageDialog.IDialogEvent {
                        override fun onCallback(dialog: DialogInterface) {
                            dialog.dismiss()
                        }
                    })
            }.show()
        }
        // The badge appears only for PARTICIPATE. Every other state hides it, including states
        // shown from an earlier bind.
        if (res.journeyState == OfferWallJourneyType.PARTICIPATE) {
            findViewById<ImageView>(R.id.avt_cp_ova_iv_badge).toVisible(true)
        } else {
            findViewById<ImageView>(R.id.avt_cp_ova_iv_badge).toVisible(false)
        }
        // The close link starts hidden on each bind. checkCloseStatus runs after the hide link was
        // made visible above, so it can swap the two for participating entries.
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_close).toVisible(false)
        this.checkCloseStatus(res)
        this.checkInquiryStatus(res)
        // CPI entries get a fixed literal label. Other products format the resource string with
        // the raw reward value, not with the locale text used above.
        findViewById<Button>(R.id.avt_cp_ova_button_confirm).text =
            if (res.productID == OfferWallProductType.CPI) "참여하기" else
                getString(R.string.zenrovel_string_button_offerwall_confirm).format(res.reward)

        findViewById<Button>(R.id.avt_cp_ova_button_confirm).setOnClickListener {
            requestOfferwallClick(res)
        }

        // The validate button is shown only for CPI. Its handler is attached in every case.
        findViewById<Button>(R.id.avt_cp_ova_button_validate).toVisible(res.productID == OfferWallProductType.CPI)
        findViewById<Button>(R.id.avt_cp_ova_button_validate).text =
            getString(R.string.zenrovel_string_button_offerwall_validate).format(res.reward)
        findViewById<Button>(R.id.avt_cp_ova_button_validate).setOnClickListener {
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // on this device. Non-null goes straight to conversion. Null offers an install button
            // that reruns the click flow to open the landing page.
            val launchIntent = packageManager.getLaunchIntentForPackage(res.packageName)
            LogTracer.i { "OfferWallViewActivity -> bindView -> button_validate -> getLaunchIntentForPackage -> install package name -> ${res.packageName}" }
            if (launchIntent != null) {
                requestConversion(res)
            } else {
                MessageDialog.create(this).apply {
                    cancelable(false)
                    message(R.string.zenrovel_string_not_installed_click_after_installation)
                    positive(
                        R.string.zenrovel_string_button_offerwall_install,
                        object : MessageDialog.IDialogEvent {
                            override fun onCallback(dialog: DialogInterface) {
                                dialog.dismiss()
                                requestOfferwallClick(res)
                            }
                        })
                    negative(
                        R.string.zenrovel_string_button_cancel,
                        object : MessageDialog.IDialogEvent {
                            override fun onCallback(dialog: DialogInterface) {
                                dialog.dismiss()
                            }
                        })
                }.show()
            }
        }
    }

    /**
     * Uses only parcel values. When the parcel is null, the title shows "-" and the reward text is
     * set to null.
     */
    private fun bindViewBefore() {
        findViewById<TextView>(R.id.tv_offerwall_title).text =
            this.parcel?.title ?: "-"
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_reward).text =
            this.parcel?.reward?.getToLocale()
    }

    /**
     * Entries in PARTICIPATE or COMPLETED_NOT_REWARDED swap the hide link for the close link,
     * which asks the server to close the entry. In every other state the close link stays hidden
     * and the hide link stays visible.
     */
    private fun checkCloseStatus(entity: ResOfferWallImpression) {
        when (entity.journeyState) {
            OfferWallJourneyType.PARTICIPATE,
            OfferWallJourneyType.COMPLETED_NOT_REWARDED -> {
                findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_hide).toVisible(false)
                findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_close).toVisible(true)
                findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_close).setOnClickListener {
                    MessageDialog.create(this).apply {
                        cancelable(false)
                        message(R.string.zenrovel_string_do_you_want_to_remove_from_the_participating_list)
                        positive(
                            R.string.zenrovel_string_button_remove,
                            object : MessageDialog.IDialogEvent {
                                override fun onCallback(dialog: DialogInterface) {
                                    // The close request starts before the dialog is dismissed. Its
                                    // result decides whether the screen finishes or only shows a
                                    // toast.
                                    requestOfferWallClose()
                                    dialog.dismiss()
                                }
                            })
                        negative(
                            R.string.zenrovel_string_button_cancel,
                            object : MessageDialog.IDialogEvent {
                                override fun onCallback(dialog: DialogInterface) {
                                    dialog.dismiss()
                                }
                            })
                    }.show()
                }
            }
            else -> findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_close).toVisible(false)
        }
    }

    private fun checkInquiryStatus(entity: ResOfferWallImpression) {
        // Hidden first, so a refresh into a state that does not qualify removes a link shown by an
        // earlier bind.
        findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_reward_inquiry).toVisible(false)
        when (entity.journeyState) {
            OfferWallJourneyType.PARTICIPATE, OfferWallJourneyType.COMPLETED_NOT_REWARDED -> {
                // Without a click time the link stays hidden. Through this link, that guarantees
                // the non-null assertions in executeRewardInquiry.
                if (entity.clickDateTime == null) return
                findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_reward_inquiry).toVisible(true)
                findViewById<AppCompatTextView>(R.id.avt_cp_ova_tv_reward_inquiry).setOnClickListener {
                    // Runs executeRewardInquiry through the lambda passed to
                    // VerifyAccountLinkHelper.verifyAccount with the CONTACT_REWARD action.
                    VerifyAccountLinkHelper.verifyAccount(
                        this,
                        VerifyAccountActionType.CONTACT_REWARD
                    ) {
                        executeRewardInquiry(entity)
                    }
                }
            }
            else -> Unit
        }
    }

    /**
     * Checks run in order, first contactState and then elapsed time. Any contactState in 0, 1, 5,
     * 8 or 9 shows a message and stops. Other values go on to the time check, and there
     * clickDateTime must be non-null or the assertion throws.
     */
    internal fun executeRewardInquiry(entity: ResOfferWallImpression) {
        when (entity.contactState) {
            0,
            1,
            5,
            8,
            9
            -> {
                // 9 and 8 each map to their own message, while 0, 1 and 5 share the third.
                val message = when (entity.contactState) {
                    9 -> R.string.zenrovel_string_offerwall_reward_contact_complete
                    8 -> R.string.zenrovel_string_offerwall_reward_contact_has_answer
                    else -> R.string.zenrovel_string_offerwall_reward_contact_ing
                }
                MessageDialogHelper.confirm(this, message).show()
                return
            }
        }

        val now: Long = DateTime().millis
        // The waiting period runs from the click: 24 hours for CPFL and CPIF, 40 minutes for all
        // other products. For example, a CPI click at 10:00 gives a criteria of 10:40. At 10:39
        // the 40-minute message shows, and from 10:40 on the inquiry screen opens.
        val criteria: Long = when (entity.productID) {
            OfferWallProductType.CPFL, OfferWallProductType.CPIF -> {
                entity.clickDateTime!!.plusHours(24).millis
            }
            else -> {
                entity.clickDateTime!!.plusMinutes(40).millis
            }
        }
        if (now >= criteria) {
            // Opens the inquiry screen for a result. It passes the advertise id and title, with
            // null and 0 in the remaining slots.
            ContactInquiryActivity.startForResult(
                this, RewardInquiryParcel(
                    entity.advertiseID,
                    null,
                    entity.title,
                    0,
                    null
                )
            )
        } else {
            // The message matches the product group used for the criteria above, so the text and
            // the threshold agree.
            val message = when (entity.productID) {
                OfferWallProductType.CPFL, OfferWallProductType.CPIF -> R.string.zenrovel_string_reward_inquiry_message_time_24_hour_not_yet
                else -> R.string.zenrovel_string_reward_inquiry_message_time_40_minute_not_yet
            }
            MessageDialogHelper.confirm(this, message).show()
        }
    }
    // endregion

    // region ### Requester
    internal fun requestConversion(res: ResOfferWallImpression) {
        PlatformDeviceManager.requestDeviceADID(this) { adid ->
            loadingDialog.show()
            val postBody = ReqOfferWallConversion(
                advertiseId = res.advertiseID,
                clickId = res.clickID,
                adid = adid
            )
            ApiAdvertising.postOfferwallConversion(postBody, object : IEnvelopeCallback<ResVoid> {
                override fun onFailure(failure: EnvelopeFailure) {
                    loadingDialog.dismiss()
                    // A failure shows the failure dialog, and its callback closes the screen
                    // without setting a result here.
                    failure.showDialog(this@OfferWallViewActivity) { finish() }
                }

                override fun onSuccess(success: ResVoid) {
                    loadingDialog.dismiss()
                    MessageDialogHelper.confirm(
                        this@OfferWallViewActivity,
                        getString(R.string.zenrovel_string_cash_has_been_earned_please_check_your_accumulation_details)
                    ) {
                        // After the user confirms the earned-cash message, the caller is told
                        // COMPLETED_REWARDED for currentPos and the screen finishes.
                        val resultParcel = OfferWallActionParcel(
                            targetPos = parcel?.currentPos ?: 0,
                            journeyState = OfferWallJourneyType.COMPLETED_REWARDED
                        )
                        val data = Intent().apply {
                            putExtra("parcel:offerwall-action-result", resultParcel)
                        }
                        setResult(Activity.RESULT_OK, data)
                        finish()
                    }.show()
                }
            })
        }
    }

    /**
     * Called from onCreate, from onResume after a click, and from a 11002 activity result. Each
     * success calls bindView again. setOnClickListener replaces listeners, so the handlers do not
     * stack up across refreshes.
     */
    private fun requestImpression() {
        loadingDialog.show()
        ApiAdvertising.postOfferwallImpression(
            advertiseID,
            object : IEnvelopeCallback<ResOfferWallImpression> {
                override fun onFailure(failure: EnvelopeFailure) {
                    loadingDialog.dismiss()
                    // Any failure shows the failure dialog, which then closes the screen, because
                    // the detail cannot be shown without the impression.
                    failure.showDialog(this@OfferWallViewActivity) { finish() }
                }

                override fun onSuccess(success: ResOfferWallImpression) {
                    // Dismissing the loading dialog is deferred through postMainLooper with 1000L,
                    // while the views are bound at once.
                    postMainLooper(1000L) { loadingDialog.dismiss() }
                    bindView(success)
                }
            })
    }

    /**
     * Removes a participating entry through the server, using the stored advertiseID.
     */
    internal fun requestOfferWallClose() {
        loadingDialog.show()
        ApiAdvertising.postOfferwallClose(
            advertiseID,
            object : IEnvelopeCallback<ResVoid> {
                override fun onFailure(failure: EnvelopeFailure) {
                    loadingDialog.dismiss()
                    // A failure only shows a toast and leaves the screen open, so the user can
                    // retry the close link.
                    showToast(R.string.zenrovel_string_advertise_remove_failed_try_again_in_a_few_minute)
                }

                override fun onSuccess(success: ResVoid) {
                    loadingDialog.dismiss()
                    setResult(
                        Activity.RESULT_OK, Intent().apply {
                            // On success the caller receives COMPLETED_FAILED for currentPos, and
                            // the screen finishes.
                            putExtra(
                                "parcel:offerwall-action-result", OfferWallActionParcel(
                                    targetPos = parcel?.currentPos ?: 0,
                                    journeyState = OfferWallJourneyType.COMPLETED_FAILED
                                )
                            )
                        })
                    finish()
                }
            })
    }

    /**
     * Like requestConversion, it waits for the ADID before showing loading. It sends the
     * impression id, so it needs a response already bound by bindView.
     */
    internal fun requestOfferwallClick(res: ResOfferWallImpression) {
        PlatformDeviceManager.requestDeviceADID(this) { adid ->
            loadingDialog.show()
            val postBody = ReqOfferWallClick(
                advertiseId = res.advertiseID,
                impressionId = res.impressionID,
                adid = adid
            )
            ApiAdvertising.postOfferwallClick(
                postBody,
                object : IEnvelopeCallback<ResOfferWallClick> {
                    override fun onFailure(failure: EnvelopeFailure) {
                        loadingDialog.dismiss()
                        // These six server codes are compared without regard to case, and each one
                        // marks the entry for removal in the caller before the failure dialog
                        // appears. Any other failure sets no result here. On both paths the screen
                        // closes from the dialog callback.
                        if (failure.serverCode.equals(
                                "err_fail_click_not_exists",
                                true
                            ) ||
                            failure.serverCode.equals("err_fail_click_invalid", true) ||
                            failure.serverCode.equals("err_fail_click_closed", true) ||
                            failure.serverCode.equals("err_fail_click_exhausted", true) ||
                            failure.serverCode.equals("err_fail_click_already", true) ||
                            failure.serverCode.equals("err_fail_click_not_target", true)
                        ) {
                            val resultParcel = OfferWallActionParcel(
                                targetPos = parcel?.currentPos ?: 0,
                                journeyState = OfferWallJourneyType.NONE,
                                isRemove = true
                            )
                            val data = Intent().apply {
                                putExtra("parcel:offerwall-action-result", resultParcel)
                            }
                            setResult(Activity.RESULT_OK, data)
                        }
                        failure.showDialog(this@OfferWallViewActivity) { finish() }
                    }

                    override fun onSuccess(success: ResOfferWallClick) {
                        loadingDialog.dismiss()
                        try {
                            // The flag and the PARTICIPATE result are set before the landing page
                            // opens. The caller sees participation even if the user never comes
                            // back through this screen.
                            isRequestClicked = true

                            val resultParcel = OfferWallActionParcel(
                                targetPos = parcel?.currentPos ?: 0,
                                journeyState = OfferWallJourneyType.PARTICIPATE,
                                isRemove = false
                            )
                            val data = Intent().apply {
                                putExtra("parcel:offerwall-action-result", resultParcel)
                            }
                            setResult(Activity.RESULT_OK, data)

                            // Opens the landing URL with ACTION_VIEW. If no activity can handle
                            // it, startActivity throws, and the catch below runs.
                            startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(success.landingUrl)
                                )
                            )
                        } catch (e: Exception) {
                            // Clearing the flag stops onResume from refetching. The confirm dialog
                            // then closes the screen.
                            isRequestClicked = false
                            MessageDialogHelper.confirm(
                                this@OfferWallViewActivity,
                                getString(R.string.zenrovel_string_failed_to_participate_please_try_again)
                            ) { finish() }.show()
                        }
                    }
                })
        }
    }
    // endregion

    companion object {
        /**
         * NAME and CODE are not read elsewhere in this class.
         */
        const val NAME: String = "OfferWallViewActivity"
        const val CODE: String = "00000"
        /**
         * The request code used by start. onActivityResult here reacts to 11002 instead.
         */
        const val REQUEST_CODE: Int = 11001

        /**
         * Launches the detail screen for a result. FLAG_ACTIVITY_CLEAR_TOP reuses the task's stack
         * above an existing instance. The parcel goes under "parcel:offerwall-view", the exact key
         * onCreate reads. startResult sends REQUEST_CODE and the NONE transition, matching
         * activityTransitionType.
         */
        fun start(activity: Activity, parcel: OfferWallParcel, options: Bundle?) {
            val intent = Intent(activity, OfferWallViewActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("parcel:offerwall-view", parcel)
            }
            activity.startResult(
                intent = intent,
                requestCode = REQUEST_CODE,
                transition = ActivityTransitionType.NONE.value,
                options = options
            )
        }
    }
}
