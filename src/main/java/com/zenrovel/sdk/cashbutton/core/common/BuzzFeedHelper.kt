/*
 * Wraps the BuzzAdBenefit ad SDK for the cash button feed. init sets up the SDK and grants privacy
 * consent, setUserProfile sends the stored account's id, gender and birth year, and getFeedConfig
 * builds the feed with this module's own adapters. viewBind fills a native ad layout and routes
 * video errors and reward events back to an optional IBuzzNativeAdEvent. The shared
 * isParticipatedToastView flag is reset by every bind and cleared by the first participation
 * event.
 */
package com.zenrovel.sdk.cashbutton.core.common

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zenrovel.sdk.cashbutton.CashButtonConfig
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.entity.base.UserGenderType
import com.zenrovel.sdk.cashbutton.core.extension.getToLocale
import com.zenrovel.sdk.cashbutton.core.extension.showToast
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.ui.feed.CustomArticleAdapter
import com.zenrovel.sdk.cashbutton.ui.feed.CustomFeedHeaderViewAdapter
import com.zenrovel.sdk.cashbutton.ui.feed.adapter.FeedCustomAdsAdapterForJava
import com.bumptech.glide.Glide
import com.zenvitec.buzzad.benefit.BuzzAdBenefit
import com.zenvitec.buzzad.benefit.BuzzAdBenefitConfig
import com.zenvitec.buzzad.benefit.core.models.Creative
import com.zenvitec.buzzad.benefit.core.models.UserProfile
import com.zenvitec.buzzad.benefit.presentation.feed.FeedConfig
import com.zenvitec.buzzad.benefit.presentation.media.MediaView
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAd
import com.zenvitec.buzzad.benefit.presentation.nativead.NativeAdView
import com.zenvitec.buzzad.benefit.presentation.reward.RewardResult
import com.zenvitec.buzzad.benefit.presentation.video.VideoErrorStatus
import com.zenvitec.buzzad.benefit.presentation.video.VideoEventListener
import java.util.ArrayList

object BuzzFeedHelper {
    fun init(application: Application) {
        BuzzAdBenefit.init(application, BuzzAdBenefitConfig.Builder(application).build())
        // The safe call skips consent when the SDK returns no privacy manager, and it runs right
        // after init.
        BuzzAdBenefit.getPrivacyPolicyManager()?.grantConsent()
    }

    fun setUserProfile() {
        // Starts from the SDK's current profile and overrides three fields. The id joins app ID
        // and account user ID with a colon, so "A1" and "42" give "A1:42". Any gender other than
        // MALE, including an unset one, is sent as FEMALE.
        BuzzAdBenefit.setUserProfile(UserProfile.Builder(BuzzAdBenefit.getUserProfile())
            .userId("${CashButtonConfig.appID}:${AppConstants.Account.userID}")
            .gender(if (PrefRepository.Account.gender == UserGenderType.MALE) UserProfile.Gender.MALE
            else UserProfile.Gender.FEMALE)
            .birthYear(PrefRepository.Account.birthYear.toInt())
            .build()
        )
    }

    fun showInquiryPage(context: Context) {
        // Uses the same feed unit ID as getFeedConfig, so the inquiry page belongs to that feed.
        BuzzAdBenefit.getInstance().showInquiryPage(context, AppConstants.Setting.Advertise.network.zenvitec.feedUnitID)
    }

    fun getFeedConfig(activity: Activity): FeedConfig {
        // Articles, image-type ads and auto loading are all switched on, and the three adapter
        // classes are given as classes for the SDK to create.
        return FeedConfig.Builder(activity, AppConstants.Setting.Advertise.network.zenvitec.feedUnitID)
            .adsAdapterClass(FeedCustomAdsAdapterForJava::class.java)
            .articlesAdapterClass(CustomArticleAdapter::class.java)
            .feedHeaderViewAdapterClass(CustomFeedHeaderViewAdapter::class.java)
            .articlesEnabled(true)
            .imageTypeEnabled(true)
            .autoLoadingEnabled(true).build()
    }

    // Reward points are shown as cash at four times their value
    fun getRewardExchangeCash(reward: Int): String {
        // A reward of 25 gives 100, which getToLocale then formats for display.
        return (reward * 4).getToLocale()
    }

    // The participation toast is shown only once per bind
    var isParticipatedToastView = true

    @JvmStatic
    fun viewBind(context: Context, view: NativeAdView, ad: NativeAd, buzzNativeAdEvent: IBuzzNativeAdEvent?) {
        // Any exception while binding reports onLoadError and prints the stack trace, leaving the
        // view partly bound.
        try {
            this.isParticipatedToastView = true
            val adItem = ad.ad

            // Has its own try, so a failure to set the creative reports onLoadError but binding
            // still goes on.
            try {
                view.findViewById<MediaView>(R.id.avt_cp_cbnl_media).creative = adItem.creative
            } catch (exception: Exception) {
                buzzNativeAdEvent?.onLoadError()
            }

            view.findViewById<MediaView>(R.id.avt_cp_cbnl_media).setVideoEventListener(
                object : VideoEventListener {
                    override fun onVideoStarted() = Unit
                    override fun onResume() = Unit
                    override fun onPause() = Unit
                    override fun onReplay() = Unit
                    // Only video errors reach the caller. All other video events are ignored.
                    override fun onError(error: VideoErrorStatus, reason: String?) {
                        buzzNativeAdEvent?.onLoadError()
                    }

                    override fun onVideoEnded() = Unit
                    override fun onLanding() = Unit
                }
            )

            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_title).text = adItem.title
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_description).text = adItem.description
            Glide.with(context).load(adItem.iconUrl).into(view.findViewById<ImageView>(R.id.avt_cp_cbnl_iv_icon))
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_description).toVisible(adItem.description != "")

            val rewardType = ad.ad.callToAction
            val rewardValue = ad.ad.reward
            val isParticipated = ad.isParticipated

            // A null or empty call to action falls back to a fixed label.
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_reward_type_title).text =
                if (rewardType.isNullOrEmpty()) "보기" else rewardType

            // Reward views show only for a positive reward that the user has not taken yet. For a
            // reward of 10 that is unclaimed, the text reads the 4x value "40". Once participated,
            // or at 0, all three views are hidden.
            val isRewardEnabled = rewardValue > 0
            val hasReward = !isParticipated && isRewardEnabled
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_reward).text =
                getRewardExchangeCash(rewardValue)
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_reward).toVisible(hasReward)
            view.findViewById<LinearLayout>(R.id.avt_cp_cbnl_ly_reward).toVisible(hasReward)
            view.findViewById<View>(R.id.avt_cp_cbnl_line_reward).toVisible(hasReward)

            // True only for an IMAGE creative. A null creative or any other type counts as false
            // and keeps the title block visible.
            val isMedia =
                if (adItem.creative != null) adItem.creative!!.type == Creative.Type.IMAGE else false
            view.findViewById<LinearLayout>(R.id.avt_cp_cbnl_ly_title).toVisible(!isMedia)
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_title).toVisible(!isMedia)
            view.findViewById<TextView>(R.id.avt_cp_cbnl_tv_description).toVisible(!isMedia)

            val clickableViews = ArrayList<View>()
            // Media, title layout and description are the views that respond to clicks on the ad.
            clickableViews.add(view.findViewById(R.id.avt_cp_cbnl_media))
            clickableViews.add(view.findViewById(R.id.avt_cp_cbnl_ly_title))
            clickableViews.add(view.findViewById(R.id.avt_cp_cbnl_tv_description))

            // The ad, media view and clickable views are all set before the event listener is
            // added.
            view.setNativeAd(ad)
            view.setMediaView(view.findViewById(R.id.avt_cp_cbnl_media))
            view.setClickableViews(clickableViews)

            view.addOnNativeAdEventListener(object : NativeAdView.OnNativeAdEventListener {
                override fun onImpressed(adView: NativeAdView, nativeAd: NativeAd) = Unit
                override fun onClicked(adView: NativeAdView, nativeAd: NativeAd) = Unit
                override fun onRewardRequested(adView: NativeAdView, nativeAd: NativeAd) = Unit
                // Logs every participation but shows the toast only while the flag is still true.
                // The flag stays false until the next viewBind.
                override fun onParticipated(adView: NativeAdView, nativeAd: NativeAd) {
                    LogTracer.i { "MediationBannerView -> onParticipated $isParticipatedToastView" }
                    if (isParticipatedToastView) {
                        isParticipatedToastView = false
                        context.showToast(R.string.zenrovel_string_reward_feed_request_complete_message, 0) {

                        }
                    }
                }

                // Notifies the caller and hides the reward layout on the view the SDK passes in,
                // not on the captured one.
                override fun onRewarded(adView: NativeAdView, nativeAd: NativeAd, rewardResult: RewardResult?) {
                    buzzNativeAdEvent?.onRewarded()
                    adView.findViewById<LinearLayout>(R.id.avt_cp_cbnl_ly_reward).toVisible(false)
                }
            })
        } catch (exception: Exception) {
            buzzNativeAdEvent?.onLoadError()
            exception.printStackTrace()
        }
    }

    /**
     * viewBind calls onLoadError for creative, video and binding failures, and calls onRewarded
     * when a reward arrives.
     */
    interface IBuzzNativeAdEvent {
        fun onAdLoaded()
        fun onLoadError()
        fun onRewarded()
    }
}
