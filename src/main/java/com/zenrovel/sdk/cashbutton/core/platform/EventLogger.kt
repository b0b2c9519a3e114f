/*
 * Sends usage events to the log API at most once per calendar day per event. The class-based
 * sendEvent maps a caller class to an event name and compares today's yyyyMMdd number with the
 * stamp stored in PrefRepository.Log. The string-based sendEvent posts through ApiLog and stores
 * today's stamp via setLogTime only on success. A failed post therefore leaves the event eligible
 * again the same day. eventName, canSendLog and setLogTime must list the same four classes and
 * keys to stay consistent.
 */
package com.zenrovel.sdk.cashbutton.core.platform

import com.zenrovel.sdk.cashbutton.core.common.NotifyHelper
import com.zenrovel.sdk.cashbutton.core.entity.network.response.ResVoid
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.repository.local.PrefRepository
import com.zenrovel.sdk.cashbutton.core.repository.remote.ApiLog
import com.zenrovel.sdk.cashbutton.ui.feed.FeedMainFragment
import com.zenrovel.sdk.cashbutton.ui.offerwall.OfferWallMainFragment
import com.zenrovel.sdk.cashbutton.ui.poppopbox.cashpop.CashPopFeedHeaderViewAdapter
import org.joda.time.DateTime

internal object EventLogger {

    const val NAME: String = "EventLogger"

    private const val LOG_EVENT_NAME_OFFERWALL: String = "cb_visit_offerwall"
    private const val LOG_EVENT_NAME_FEED: String = "cb_visit_feed"
    private const val LOG_EVENT_NAME_POP_FEED: String = "cb_visit_pop_feed"
    private const val LOG_EVENT_NAME_NOTIFICATION: String = "cb_notification_bar_active"

    private val Class<*>.eventName: String
        get() {
            // Unmapped classes get an empty name.
            return when (this) {
                OfferWallMainFragment::class.java -> LOG_EVENT_NAME_OFFERWALL
                FeedMainFragment::class.java -> LOG_EVENT_NAME_FEED
                CashPopFeedHeaderViewAdapter::class.java -> LOG_EVENT_NAME_POP_FEED
                NotifyHelper::class.java -> LOG_EVENT_NAME_NOTIFICATION
                else -> ""
            }
        }

    // an event is sent at most once per day
    private val Class<*>.canSendLog: Boolean
        get() {
            // DateTime() with no zone uses the JVM default zone; the yyyyMMdd text becomes an
            // 8-digit Long, so any new day differs from the stored stamp.
            val gmtTimeNow: Long = DateTime().toString("yyyyMMdd").toLong()
            return when (this) {
                OfferWallMainFragment::class.java -> gmtTimeNow != PrefRepository.Log.offerWallVisitLogTime
                FeedMainFragment::class.java -> gmtTimeNow != PrefRepository.Log.feedVisitLogTime
                CashPopFeedHeaderViewAdapter::class.java -> gmtTimeNow != PrefRepository.Log.popFeedVisitLogTime
                NotifyHelper::class.java -> gmtTimeNow != PrefRepository.Log.allowNotificationBarLogTime
                else -> false
            }
        }

    private fun setLogTime(eventKey: String) {
        val gmtTimeNow: Long = DateTime().toString("yyyyMMdd").toLong()
        // Keys other than the four constants record no stamp, so events sent directly by key are
        // not limited to once a day.
        when (eventKey) {
            LOG_EVENT_NAME_OFFERWALL -> PrefRepository.Log.offerWallVisitLogTime = gmtTimeNow
            LOG_EVENT_NAME_FEED -> PrefRepository.Log.feedVisitLogTime = gmtTimeNow
            LOG_EVENT_NAME_POP_FEED -> PrefRepository.Log.popFeedVisitLogTime = gmtTimeNow
            LOG_EVENT_NAME_NOTIFICATION -> PrefRepository.Log.allowNotificationBarLogTime = gmtTimeNow
        }
    }

    fun sendEvent(javaClass: Class<*>, callback: ((isSuccess: Boolean) -> Unit) = {}) {
        // The check runs before posting and the stamp is written only on success, so two calls
        // made before the first reply can both send.
        EventLogger.sendEvent(javaClass.eventName, javaClass.canSendLog, callback)
    }

    fun sendEvent(
        eventKey: String,
        isSend: Boolean = true,
        callback: ((isSuccess: Boolean) -> Unit) = {},
    ) {
        LogTracer.i { "EventLogger -> sendEvent($isSend) -> eventKey : $eventKey " }
        // When isSend is false nothing is posted and the callback is never invoked.
        if (isSend) {
            ApiLog.postLog(
                logProperty = eventKey,
                callback = object : IEnvelopeCallback<ResVoid> {
                    override fun onFailure(failure: EnvelopeFailure) {
                        LogTracer.i { "EventLogger -> sendEvent -> onFailure ${failure.serverMessage}" }
                        callback(false)
                    }

                    override fun onSuccess(success: ResVoid) {
                        LogTracer.i { "EventLogger -> sendEvent -> onSuccess" }
                        // Stamps the day before notifying the caller, so a follow-up class-based
                        // send made from the callback is already suppressed.
                        setLogTime(eventKey)
                        callback(true)
                    }
                }
            )
        }
    }
}
