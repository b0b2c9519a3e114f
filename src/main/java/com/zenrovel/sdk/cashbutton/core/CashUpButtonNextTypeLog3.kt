package com.zenrovel.sdk.cashbutton.core

/**
 * Builds the setCashUpButton 3 log text with the usePopPopBox setting read when logged.
 */
internal object CashUpButtonNextTypeLog3 : (() ->  String) {
    override fun invoke(): String {
        return "setCashUpButton 3 : ${AppConstants.Setting.PopPopBox.usePopPopBox}"
    }
}
