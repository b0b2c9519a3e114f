package com.zenrovel.sdk.cashbutton.core

/**
 * Supplies the fixed log text "setCashUpButton 5" as a lazy message.
 */
internal object CashUpButtonNextTypeLog5 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 5"
    }
}
