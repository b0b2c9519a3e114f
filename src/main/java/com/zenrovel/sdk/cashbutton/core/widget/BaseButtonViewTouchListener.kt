/*
 * Gives a BaseButtonView a press effect: the view grows by 2.5% on touch down and returns to
 * normal size on up or cancel. Other actions, such as move, leave the scale as it is.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

internal class BaseButtonViewTouchListener(private val buttonView: BaseButtonView) : View.OnTouchListener {
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        LogTracer.i { "${buttonView::class.java.simpleName} -> Touch -> ${event?.action}" }
        when {
            (event?.action == MotionEvent.ACTION_DOWN) -> {
                buttonView.scaleY = 1.025F
                buttonView.scaleX = 1.025F
            }
            (event?.action == MotionEvent.ACTION_UP || event?.action == MotionEvent.ACTION_CANCEL) -> {
                buttonView.scaleY = 1F
                buttonView.scaleX = 1F
            }
        }
        // Returning false leaves the event unconsumed, so the view's own click handling still
        // receives it.
        return false
    }
}
