/*
 * Applies a cash box user reply: on success it copies the availability, first-use and interstitial
 * flags into AppDataStore.CashBox and then runs the caller's callback. On failure it only logs and
 * runs the callback, so the stored flags stay as they were.
 */
package com.zenrovel.sdk.cashbutton.core

import com.zenrovel.sdk.cashbutton.core.entity.network.response.cashbox.ResCashBoxUser
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class CashBoxSynchronizationCallback(
    private val callback: () -> Unit,
) : IEnvelopeCallback<ResCashBoxUser> {

    override fun onFailure(failure: EnvelopeFailure) {
        LogTracer.e { "AppDataStore#CashBox -> synchronization -> getCashBoxUser -> onFailure -> ${failure.rawValue}" }
        callback.invoke()
    }

    override fun onSuccess(success: ResCashBoxUser) {
        AppDataStore.CashBox.isAvailable = success.isAvailable
        AppDataStore.CashBox.isFirst = success.isFirst
        AppDataStore.CashBox.showInterstitial = success.showInterstitial
        callback.invoke()
        // Runs after the callback, so the callback still sees the time checker as it was before
        // this reply.
        AppDataStore.CashBox.setTimeChecker()
        LogTracer.i { "AppDataStore#CashBox -> synchronization -> getCashBoxUser -> onSuccess -> ${success.rawValue}" }
    }
}
