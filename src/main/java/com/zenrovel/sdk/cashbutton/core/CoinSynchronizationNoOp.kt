package com.zenrovel.sdk.cashbutton.core

/**
 * Coin sync callback that ignores the balance it receives.
 */
internal object CoinSynchronizationNoOp: ((Int) -> Unit) {
    override fun invoke(value: Int) = Unit
}
