/*
 * Callback that does nothing, for cash box syncs needing no follow-up.
 */
package com.zenrovel.sdk.cashbutton.core

internal object CashBoxSynchronizationNoOp: (() -> Unit) {
    override fun invoke() = Unit
}
