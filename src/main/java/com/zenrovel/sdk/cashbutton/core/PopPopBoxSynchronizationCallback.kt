/*
 * Applies a PopPopBox user reply: success copies the availability, first-use and interstitial
 * flags into AppDataStore.PopPopBox, runs the caller's callback and then resets the time checker.
 * Failure runs the callback first and logs afterwards, so the stored flags stay as they were.
 */
package com.zenrovel.sdk.cashbutton.core

import com.zenrovel.sdk.cashbutton.core.entity.network.response.poppopbox.ResPopPopBoxUser
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class PopPopBoxSynchronizationCallback(
    private val callback: () -> Unit,
) : IEnvelopeCallback<ResPopPopBoxUser> {

    override fun onFailure(failure: EnvelopeFailure) {
        callback.invoke()
        LogTracer.e { "AppDataStore#PopPopBox -> synchronization -> getPopPopBoxUser -> onFailure -> ${failure.rawValue}" }
    }

    override fun onSuccess(success: ResPopPopBoxUser) {
        LogTracer.e { "AppDataStore --> PopPopBox --> synchronization --> ${success.isAvailable}" }
        AppDataStore.PopPopBox.isAvailable = success.isAvailable
        AppDataStore.PopPopBox.isFirst = success.isFirst
        AppDataStore.PopPopBox.showInterstitial = success.showInterstitial
        callback.invoke()
        // Runs only after the callback returns, so the callback still sees the old time checker
        // state.
        AppDataStore.PopPopBox.setTimeChecker()
        LogTracer.i { "AppDataStore#PopPopBox -> synchronization -> getPopPopBoxUser -> onSuccess -> ${success.rawValue}" }
    }
}
