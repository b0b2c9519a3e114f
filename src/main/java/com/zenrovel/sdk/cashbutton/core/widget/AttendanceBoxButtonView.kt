/*
 * Draws the attendance box button and decides whether it is shown, based on a settings flag and
 * the stored box and coin state. The init block inflates the layout and then runs
 * updateAttendanceBoxAvailable once. Callers can run updateAttendanceBoxAvailable again to refresh
 * the background, the quantity label and the visibility, and they receive the final visibility
 * through its callback. action only attaches a debounced click handler that forwards to the
 * caller's lambda.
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

class AttendanceBoxButtonView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    BaseButtonView(context, attrs) {

    companion object {
        const val NAME = "AttendanceBoxButtonView"
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.avtcb_ly_component_attendance_box_button, this)
        // This must come after inflate, because the refresh looks up the inflated child views by
        // id.
        updateAttendanceBoxAvailable()
    }

    fun action(callback: () -> Unit) {
        setOnClickWithDebounce {
            callback()
        }
    }

    /**
     * Example: with the feature on, the box available and a balance of 0, the button is shown;
     * with a balance of 5 it is hidden unless forceShow is set. With the feature off, nothing is
     * restyled and the view is hidden even when forceShow is true.
     */
    fun updateAttendanceBoxAvailable(forceShow: Boolean = false, callback: (Boolean) -> Unit = {}) {
        var isShow = false

        if (AppConstants.Setting.AttendanceBox.useAttendanceBox) {
            this.findViewById<FrameLayout>(R.id.avt_cp_cabbl_attendance_box_frame).setBackgroundResource(
                if (AppDataStore.AttendanceBox.isAvailable) {
                    R.drawable.avtcb_vd_attendance_box_button
                } else {
                    R.drawable.avtcb_vd_attendance_box_button_off
                }
            )

            val quantity = findViewById<TextView>(R.id.avt_cp_cabbl_attendance_box_quantity)
            quantity.text = if (AppDataStore.AttendanceBox.isAvailable) {
                context.getString(R.string.zenrovel_string_box_button_quantity)
            } else context.getString(R.string.zenrovel_string_box_button_quantity_empty)

            // forceShow can only take effect inside this feature check, so the settings flag
            // always wins over it.
            if (forceShow || (AppDataStore.AttendanceBox.isAvailable && (AppDataStore.Coin.balance == 0))) {
                isShow = true
            }
        }

        LogTracer.i(remark = {
            "$NAME -> forceShow : $forceShow, " +
                "isShow : $isShow " +
                "useAttendanceBox -> ${AppConstants.Setting.AttendanceBox.useAttendanceBox} " +
                ", isAvailable -> ${AppDataStore.AttendanceBox.isAvailable} " +
                "AppDataStore.Coin.balance : ${AppDataStore.Coin.balance}"
        })

        // Visibility is applied before the callback runs, so the callback sees the view already in
        // its final state.
        this.toVisible(isShow)
        callback(isShow)
    }
}
