/*
 * Draws the cash box button, with an on or off look taken from stored availability. The init block
 * inflates the layout and applies the state once, and updateCashBoxAvailable can be called again
 * to refresh it. action attaches a debounced click handler that forwards to the caller's lambda.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.AppConstants
import com.zenrovel.sdk.cashbutton.core.AppDataStore
import com.zenrovel.sdk.cashbutton.core.extension.setOnClickWithDebounce
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

class CashBoxButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseButtonView(context, attrs) {

    companion object {
        const val NAME = "CashBoxButtonView"
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_cash_box_button, this)
        // This runs after inflate because it looks up the inflated children by id.
        updateCashBoxAvailable()
    }

    fun action(callback: () -> Unit) {
        setOnClickWithDebounce {
            callback()
        }
    }

    /**
     * The background and the quantity text change together from the same availability flag. When
     * the feature is off, both are left untouched.
     */
    fun updateCashBoxAvailable() {
        if (AppConstants.Setting.CashBox.useCashBox) {
            LogTracer.i { "$NAME -> useCashBox -> ${AppConstants.Setting.CashBox.useCashBox} , updateCashBoxAvailable -> ${AppDataStore.CashBox.isAvailable}" }
            this.findViewById<FrameLayout>(R.id.avt_cp_ccbbl_cash_box_frame).setBackgroundResource(
                if (AppDataStore.CashBox.isAvailable) {
                    R.drawable.avtcb_vd_cash_box_button
                } else {
                    R.drawable.avtcb_vd_cash_box_button_off
                }
            )

            val quantity = findViewById<TextView>(R.id.avt_cp_ccbbl_cash_box_quantity)
            quantity.text = if (AppDataStore.CashBox.isAvailable) {
                context.getString(R.string.zenrovel_string_box_button_quantity)
            } else context.getString(R.string.zenrovel_string_box_button_quantity_empty)
        }
        // Visibility follows only the settings flag, so an unavailable box is still shown, using
        // its off drawable and empty-quantity text.
        this.toVisible(AppConstants.Setting.CashBox.useCashBox)
    }
}
