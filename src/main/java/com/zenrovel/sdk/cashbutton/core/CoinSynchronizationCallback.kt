/*
 * Applies a coin balance sync reply: success stores the coin count and hands it to the caller, and
 * both outcomes end by telling the flow that the receivable balance was updated.
 */
package com.zenrovel.sdk.cashbutton.core

import com.zenrovel.sdk.cashbutton.core.entity.network.response.cash.ResCoinBalance
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class CoinSynchronizationCallback(private val callback: (Int) -> Unit) :
    IEnvelopeCallback<ResCoinBalance> {

    /**
     * Unlike a save failure, the caller's callback is not invoked here, so it receives no value.
     */
    override fun onFailure(failure: EnvelopeFailure) {
        LogTracer.i { "AppDataStore#Coin -> synchronization -> onFailure -> ${failure.serverMessage}" }
        Flower.updatedReceivableBalance()
    }

    override fun onSuccess(success: ResCoinBalance) {
        LogTracer.i { "AppDataStore#Coin -> synchronization -> onSuccess -> ${success.rawValue}" }
        AppDataStore.Coin.balance = success.coin
        callback.invoke(AppDataStore.Coin.balance)
        Flower.updatedReceivableBalance()
    }
}
