package com.zenrovel.sdk.cashbutton.core

/**
 * Supplies the fixed log text "setCashUpButton 1" as a lazy message.
 */
internal object CashUpButtonNextTypeLog1 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 1"
    }
}
