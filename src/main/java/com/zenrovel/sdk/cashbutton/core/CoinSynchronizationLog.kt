package com.zenrovel.sdk.cashbutton.core

/**
 * Builds a sync log of the stored coin balance and the configured maximumCash, both read when
 * logged.
 */
internal object CoinSynchronizationLog: (() -> String) {
    override fun invoke(): String {
        return "AppDataStore#Coin -> synchronization -> " + "return { coin:${AppDataStore.Coin.balance}, maximumCash: ${AppConstants.Setting.App.buttonRefresh.maximumCash} }"
    }
}
