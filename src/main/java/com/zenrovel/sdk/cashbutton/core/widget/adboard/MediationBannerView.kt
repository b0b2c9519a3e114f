/*
 * Hosts a reward CPC banner, a native banner and a guide message in one FrameLayout, and drives
 * their loading, height animations and vertical placement as the AdvertiseLoader calls arrive.
 * requestAD sets the shared isShow flag and starts the loads. The two listeners then react to load
 * results by showing or dismissing each part. The show steps and animateHeight return early when
 * isShow is false, and release clears the flag only after tearing the parts down. updateOffset
 * stores a slide offset in innerOffset and slides the three cards up from the bottom edge, and
 * refreshOffset reapplies that stored value after layout changes.
 */
package com.zenrovel.sdk.cashbutton.core.widget.adboard

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.advertise.coordinator.loader.AdvertiseLoader
import com.zenrovel.sdk.cashbutton.core.common.ZenviTecBenefitHelper
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.mmc.man.view.a

/**
 * Every member looks up its children by ID on each call instead of caching them, so the layout
 * inflated in init must contain all of those IDs.
 */
class MediationBannerView(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs), AdvertiseLoader {

    companion object {
        const val NAME = "MediationBannerView"
    }

    /**
     * True from requestAD until release; it gates loading, showing and every height animation.
     */
    private var isShow: Boolean = false
    /**
     * Starts at -1, which gives a placement factor of 0, so a refreshOffset before any
     * updateOffset puts each card's top at this view's bottom edge.
     */
    private var innerOffset: Float = -1f

    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_banner_midiation, this)
        a.A(context, Handler(Looper.getMainLooper()))

        // The cards start hidden, and changeViewOffset makes each one visible when it is first
        // positioned.
        findViewById<CardView>(R.id.avt_cp_cbml_ly_cpc_banner).toVisible(false)
        findViewById<CardView>(R.id.avt_cp_cbrl_ly_native_banner).toVisible(false)
    }

    /**
     * A successful load shows the native banner and an error dismisses it. A reward calls
     * loadNativeAd, which dismisses the banner and requests it again if the view is still shown
     * and a unit ID is set.
     */
    private val nativeBannerEventListener = object : ZenviTecBenefitHelper.IBuzzNativeAdEvent {
        override fun onAdLoaded() {
            showNativeAD()
        }

        override fun onLoadError() {
            dismissNativeAD()
        }

        override fun onRewarded() {
            loadNativeAd()
        }
    }

    /**
     * Both CPC load outcomes end in showGuideMessage, and an error also repositions the cards from
     * the stored offset.
     */
    private val rewardCpcEventListener = object : RewardCpcBannerView.CpcListener {
        override fun onLoadeError() {
            refreshOffset()
            showGuideMessage()
        }

        override fun onLoaded(adView: ViewGroup) {
            showGuideMessage()
        }

        override fun onRefreshOffset() = refreshOffset()

        override fun onRewarded() {
            LogTracer.i { "$NAME -> RewardCpcBannerView.CpcListener -> onRewarded()" }
        }
    }

    /*
    * Util
    */
    private fun animateHeight(target: View, targetHeight: Int, duration: Long = 200L) {
        LogTracer.i { "$NAME -> animateHeight -> $isShow " }
        // Returns when isShow is false, which is why release runs its dismiss steps before
        // clearing the flag: their collapse animations still play.
        if (isShow.not()) return
        // A target of zero collapses the view fully, and any other target gets the vertical margin
        // added. For example, 100px with a 16px margin animates to 116px.
        val contentHeight = if (targetHeight == 0) 0
        else targetHeight + context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_midiation_vertical_margin)
        // The animator must start on the main thread, so an Activity context uses runOnUiThread
        // and any other context posts to a main-Looper Handler.
        if (context is Activity) {
            (context as Activity).runOnUiThread {
                // resize the target from its current height to the requested one
                val animator = ValueAnimator.ofInt(target.height, contentHeight)
                animator.duration = duration
                // Writes each frame's value back through layoutParams so that the parent lays the
                // view out again at the new height.
                animator.addUpdateListener { value ->
                    val params = target.layoutParams
                    params.height = value.animatedValue as Int
                    target.layoutParams = params
                }
                animator.start()
            }
        } else {
            Handler(Looper.getMainLooper()).post {
                val animator = ValueAnimator.ofInt(target.height, contentHeight)
                animator.duration = duration
                animator.addUpdateListener { value ->
                    val params = target.layoutParams
                    params.height = value.animatedValue as Int
                    target.layoutParams = params
                }
                animator.start()
            }
        }
    }

    private fun changeViewOffset(view: View, offset: Float) {
        // The factor is the share of the card raised above the bottom edge. With height 500 and a
        // measured card of 120, factor 0 gives y = 500 (just below the edge) and factor 1 gives y
        // = 380 (flush with the bottom).
        view.y = this.height - view.measuredHeight * offset
        view.toVisible(true)
    }

    private fun getMediationBannerBackgroundColorResID(): Int = R.drawable.avtcb_shp_cashbutton_background

    /*
    * Banner Process
    */
    private fun dismissGuideMessage() {
        LogTracer.i { "$NAME -> dismissGuideMessage" }
        findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).toVisible(false)
        findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).text = ""
        findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).isSelected = false
        // This collapse to zero only runs while isShow is still true.
        animateHeight(findViewById(R.id.avt_cp_cbrl_tv_guide_message), 0)
    }

    private fun dismissNativeAD() {
        findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner)?.release()
        findViewById<ProgressBar>(R.id.avt_cp_cbml_midiation_banner_progressbar).toVisible(false)
        findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).toVisible(false)

        findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).release()
        // Collapses the native banner to zero height once it has been released and hidden.
        animateHeight(findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner), 0)
    }

    private fun dissmisRewardCpc() {
        findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner).release()
        animateHeight(findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner), 0)
    }

    private fun loadNativeAd() {
        // The dismissal happens before the isShow check, so the native banner is released and
        // hidden even when no new request follows.
        dismissNativeAD()
        if (isShow.not()) {
            LogTracer.i { "$NAME -> loadNativeAD -> MediationBannerView isNotShow" }
            return
        }
        // With no native unit ID configured, the banner stays dismissed and no listener is
        // attached.
        if (AppConstants.Setting.Advertise.network.zenvitec.nativeUnitID.isNotEmpty()) {
            findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).setEventListener(nativeBannerEventListener)
            findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).requestAD()
        }
    }

    private fun loadRewardCPC() {
        // The progress bar is shown before the isShow check, and the not-shown branch hides it
        // again through dismissNativeAD.
        findViewById<ProgressBar>(R.id.avt_cp_cbml_midiation_banner_progressbar).toVisible(true)
        if (isShow.not()) {
            dismissNativeAD()
            LogTracer.i { "$NAME -> loadRewardCPC -> MediationBannerView isNotShow" }
            return
        }

        findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner).setCallback(rewardCpcEventListener)
        findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner).requestAD()
    }

    private fun refreshOffset() {
        // Redraws this view, then moves the cards again using the last offset that updateOffset
        // stored.
        invalidate()
        updateOffset(innerOffset)
    }

    private fun showGuideMessage() {
        if (isShow.not()) {
            LogTracer.i { "$NAME -> showGuideMessage -> MediationBannerView isNotShow" }
            return
        }
        // An unparseable color string in AppDataStore makes Color.parseColor throw
        // IllegalArgumentException.
        if (AppDataStore.DashBoard.useGuideMessage) {
            findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).toVisible(true)
            findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).text = AppDataStore.DashBoard.guideMessage
            findViewById<CardView>(R.id.avt_cp_cbrl_ly_guide_mesage).setCardBackgroundColor(Color.parseColor(AppDataStore.DashBoard.guideMessageBgColor))
            findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).setTextColor(Color.parseColor(AppDataStore.DashBoard.guideMessageTextColor))

            val rewardHeight = context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_reward_banner_height)
            // The guide target is the reward height plus the guide height, and animateHeight then
            // adds the margin. For example, 60 + 30 = 90, which animates to 106 with a 16px
            // margin.
            val guideHeight = rewardHeight + context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_midiation_guide_message_height)
            // After 800 ms, the text check skips selection if dismissGuideMessage has already
            // cleared the text.
            Handler(Looper.getMainLooper()).postDelayed({
                if (findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).text.isNotEmpty()) {
                    findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).isSelected = true
                }
            }, 800L)
            animateHeight(findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message), guideHeight)
        } else {
            findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).toVisible(false)
        }
    }

    private fun showNativeAD() {
        if (isShow.not()) {
            LogTracer.i { "$NAME -> showNativeAD -> MediationBannerView isNotShow" }
            dismissNativeAD()
            return
        }

        findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).toVisible(true)
        findViewById<ProgressBar>(R.id.avt_cp_cbml_midiation_banner_progressbar).toVisible(false)

        val rewardHeight = context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_reward_banner_height)
        val marginHeight = rewardHeight + context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_midiation_vertical_margin)
        // The native target stacks reward height, margin and native height, and animateHeight adds
        // the margin once more. For example, 60 + 16 + 250 = 326 becomes 342.
        val nativeBannerHeight = marginHeight + context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_native_banner_height)

        animateHeight(findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner), nativeBannerHeight)
    }

    private fun showRewardCPC() {
        if (isShow.not()) {
            LogTracer.i { "$NAME -> showRewardCPC -> MediationBannerView isNotShow" }
            return
        }
        animateHeight(findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner), context.resources.getDimensionPixelSize(R.dimen.avt_cp_dimen_reward_banner_height))
        // Repositions the cards from innerOffset after the CPC card starts growing.
        refreshOffset()
    }

    /**
     * Response
     */
    override fun onPause() {
        LogTracer.i { "$NAME -> onPause()" }
        // Forwards the pause to both banners and clears the guide's selected state.
        findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner)?.onPause()
        findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).onPause()
        findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).isSelected = false
    }

    override fun onResume() {
        LogTracer.i { "$NAME -> onResume($isShow)" }
        try {
            // The banners are resumed and the guide is reselected only while the view is shown.
            // The offset refresh below runs either way.
            if (isShow) {
                findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner).onResume()
                findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).onResume()
                findViewById<TextView>(R.id.avt_cp_cbrl_tv_guide_message).isSelected = true
            }
            // Posted so that the offset is applied after pending layout, once height and
            // measuredHeight are current.
            post {
                refreshOffset()
            }
        } catch (e: Exception) {
            LogTracer.e { "$NAME -> onResume -> exception { ${e.message}" }
        }
    }

    /**
     * Request
     */
    override fun release() {
        LogTracer.i { "$NAME -> release()" }
        // Teardown runs before isShow is cleared so that the collapse animations inside the
        // dismiss steps are not skipped.
        findViewById<RewardCpcBannerView>(R.id.avt_cp_cbml_reard_cpc_banner)?.release()
        refreshOffset()
        dismissNativeAD()
        dismissGuideMessage()

        isShow = false
    }

    override fun requestAD() {
        // While inspecting, the request does nothing and isShow keeps its previous value.
        if (CashButtonConfig.inspecting) {
            LogTracer.i { "$NAME -> requestAD() CashButtonConfig.inspecting : ${CashButtonConfig.inspecting}" }
            return
        }

        // The flag must be set first, because showRewardCPC and both loads return early without
        // it.
        this.isShow = true
        showRewardCPC()
        findViewById<ProgressBar>(R.id.avt_cp_cbml_midiation_banner_progressbar).toVisible(true)

        // The CPC banner is requested only when isLoaded() returns false, but a native load is
        // attempted on every request.
        if (findViewById<NativeBannerView>(R.id.avt_cp_cbml_native_banner).isLoaded() == false) {
            loadRewardCPC()
        }
        loadNativeAd()
    }

    /**
     * Else
     */
    fun updateOffset(slideOffset: Float) {
        // While inspecting, offsets are ignored and innerOffset is not updated.
        if (CashButtonConfig.inspecting) return
        innerOffset = slideOffset
        // Maps the slide offset to a placement factor: -1 becomes 0 (hidden below the edge) and 0
        // becomes 1 (fully raised).
        val placementFactor = (slideOffset + 1.0f)
        this.changeViewOffset(findViewById(R.id.avt_cp_cbml_ly_cpc_banner), placementFactor)
        this.changeViewOffset(findViewById(R.id.avt_cp_cbrl_ly_guide_mesage), placementFactor)
        this.changeViewOffset(findViewById(R.id.avt_cp_cbrl_ly_native_banner), placementFactor)
    }
}
