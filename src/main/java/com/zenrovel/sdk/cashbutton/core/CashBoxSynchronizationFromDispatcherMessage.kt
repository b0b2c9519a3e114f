/*
 * Builds the cash box dispatcher sync log text only when it is logged; synchronization reads true
 * whenever the times differ, e.g. 1000 and 900.
 */
package com.zenrovel.sdk.cashbutton.core

internal class CashBoxSynchronizationFromDispatcherMessage(private val currentTime: Long, private val syncTime: Long): () -> String {
    override fun invoke(): String {
        return "AppDataStore#CashBox -> synchronizationFromDispatcher -> { synchronization:${currentTime != syncTime}, currentTime:${currentTime}, syncTime:${syncTime} }"
    }
}
