package com.zenrovel.sdk.cashbutton.core

/**
 * Supplies the fixed log text "setCashUpButton 6" as a lazy message.
 */
internal object CashUpButtonNextTypeLog6 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 6"
    }
}
