/*
 * Applies a cash balance reply: success stores the balance in AppDataStore.Cash and passes it on
 * with false, while failure passes 0 without touching the store.
 */
package com.zenrovel.sdk.cashbutton.core

import com.zenrovel.sdk.cashbutton.core.entity.network.response.cash.ResCashBalance
import com.zenrovel.sdk.cashbutton.core.network.Envelope
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class CashSynchronizationCallback(
    private val callback: (Int, Boolean) -> Unit
) : IEnvelopeCallback<ResCashBalance> {
    /**
     * The 0 is never stored, so AppDataStore.Cash.balance keeps its last synced value.
     */
    override fun onFailure(failure: EnvelopeFailure) {
        // the second argument tells whether the server is under inspection
        callback.invoke(0, failure.failureType == Envelope.FailureType.INSPECTION)
        LogTracer.e { "AppDataStore#Cash -> synchronization -> onFailure -> ${failure.rawValue}" }
    }

    override fun onSuccess(success: ResCashBalance) {
        // Stored before the callback so the callback can already read the new balance from
        // AppDataStore.
        AppDataStore.Cash.balance = success.balance
        callback.invoke(success.balance, false)
        LogTracer.i { "AppDataStore#Cash -> synchronization -> onSuccess -> ${success.rawValue}" }
    }
}
