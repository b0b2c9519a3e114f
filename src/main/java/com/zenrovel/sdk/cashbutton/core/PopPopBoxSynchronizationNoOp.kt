package com.zenrovel.sdk.cashbutton.core

/**
 * Callback that does nothing, for PopPopBox syncs needing no follow-up.
 */
internal object PopPopBoxSynchronizationNoOp: (() -> Unit) {
    override fun invoke() = Unit
}
