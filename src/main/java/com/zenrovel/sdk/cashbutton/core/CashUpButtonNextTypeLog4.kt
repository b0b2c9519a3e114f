package com.zenrovel.sdk.cashbutton.core

/**
 * Supplies the fixed log text "setCashUpButton 4" as a lazy message.
 */
internal object CashUpButtonNextTypeLog4 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 4"
    }
}
