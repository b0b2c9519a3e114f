package com.zenrovel.sdk.cashbutton.core

/**
 * Supplies the fixed log text "setCashUpButton 2" as a lazy message.
 */
internal object CashUpButtonNextTypeLog2 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 2"
    }
}
