/*
 * Handles a coin save reply: success stores the returned coin balance, passes it to the caller and
 * moves the flow on with a cash button click. Failure passes -1, shows the failure as a toast and
 * refreshes the receivable balance.
 */
package com.zenrovel.sdk.cashbutton.core

import android.content.Context
import com.zenrovel.sdk.cashbutton.core.entity.network.response.cash.ResCoinBalance
import com.zenrovel.sdk.cashbutton.core.flow.Flower
import com.zenrovel.sdk.cashbutton.core.network.EnvelopeFailure
import com.zenrovel.sdk.cashbutton.core.network.IEnvelopeCallback
import com.zenrovel.sdk.cashbutton.core.network.showToast
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class CoinSaveCallback(private val callback: (Int) -> Unit, private val context: Context) :
    IEnvelopeCallback<ResCoinBalance> {

    override fun onFailure(failure: EnvelopeFailure) {
        LogTracer.i {
            "AppDataStore#Coin -> requestSaveCoin -> onFailure -> ${failure.serverMessage}"
        }
        // -1 marks failure to the caller, while the stored coin balance is left unchanged.
        callback.invoke(-1)
        failure.showToast(context)
        Flower.updatedReceivableBalance()
    }

    override fun onSuccess(success: ResCoinBalance) {
        LogTracer.i { "AppDataStore#Coin -> requestSaveCoin -> onSuccess -> ${success.rawValue}" }
        AppDataStore.Coin.balance = success.coin
        callback.invoke(AppDataStore.Coin.balance)
        Flower.clickCashButton()
    }
}
