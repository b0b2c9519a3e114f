/*
 * A self-positioning tooltip bubble that inflates its own layout and starts hidden. show sets the
 * message, measures the bubble container at its content size, and after the requested delay (plus
 * one more post on that container) picks a placement. From the target's x/y it computes the
 * bubble's own x/y and the pointer's offset and rotation, then becomes visible and runs the show
 * callback. dismiss clears the text, hides the bubble and runs the dismiss callback, but only if
 * the bubble was visible. Each callback is a single slot that its setter replaces. Because
 * posX/posY come from targetView.x/y, the bubble lines up only when both views share a parent
 * coordinate frame.
 */
package com.zenrovel.sdk.cashbutton.core.widget.tooltip

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.view.isVisible

import com.zenrovel.sdk.cashbutton.R
import com.zenrovel.sdk.cashbutton.core.extension.toVisible
import com.zenrovel.sdk.cashbutton.core.platform.LogTracer

class CashButtonOverlayBubbleTips(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /**
     * Defaults to a no-op. Fired only from dismiss, and only when the bubble was actually visible.
     */
    private var onDisimissCallback: () -> Unit = { }
    private var onShowCallback: () -> Unit = { }

    fun dismiss(callback: () -> Unit = {}) {
        // A dismiss on an already hidden bubble skips clearing, hiding and the dismiss callback.
        if (this@CashButtonOverlayBubbleTips.isVisible) {
            LogTracer.i { "$NAME -> dismiss" }
            this@CashButtonOverlayBubbleTips
                .findViewById<TextView>(R.id.avt_cp_base_iv_bubble_tips_message)
                .apply {
                    text = ""
                }
            toVisible(false)
            onDisimissCallback()
        }
        // The caller's callback is posted even when nothing was dismissed, so it runs later on the
        // view's message queue, not inline.
        post { callback() }
    }

    fun setOnDisimissCallback(function: () -> Unit) {
        this@CashButtonOverlayBubbleTips.onDisimissCallback = function
    }

    fun setOnShowCallback(function: () -> Unit) {
        this@CashButtonOverlayBubbleTips.onShowCallback = function
    }

    /**
     * Resolves the string resource against this view's context and forwards everything to the
     * String overload.
     */
    fun show(
        targetView: View,
        @StringRes messageResID: Int,
        position: BubbleTipPosition = BubbleTipPosition.AUTO,
        delay: Long = 0L
    ) = this@CashButtonOverlayBubbleTips.show(
        targetView = targetView,
        message = context.getString(messageResID),
        position = position,
        delay = delay
    )

    fun show(
        targetView: View,
        message: String,
        position: BubbleTipPosition = BubbleTipPosition.AUTO,
        delay: Long = 0
    ) {
        this@CashButtonOverlayBubbleTips
            .findViewById<TextView>(R.id.avt_cp_base_iv_bubble_tips_message)
            .apply {
                text = message
            }

        this@CashButtonOverlayBubbleTips
            .findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips)
            .apply {
                // Measuring with UNSPECIFIED specs gives the bubble's content size. Every later
                // posX/posY and pointer calculation reads these measured sizes.
                measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            }

        // Target visibility is checked when the delayed runnable runs, not at call time. If the
        // target is not VISIBLE by then, the text stays set but nothing is shown and
        // onShowCallback is not called.
        postDelayed(
            {
                if (targetView.visibility == View.VISIBLE) {
                    this@CashButtonOverlayBubbleTips
                        .findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips)
                        .post {
                            val screenWidth = context.resources.displayMetrics.widthPixels
                            val screenHeight = context.resources.displayMetrics.heightPixels
                            // Screen width is split into thirds. For example, on a 1080 px screen,
                            // targets centred below 360 or above 720 count as near an edge.
                            val sideWidth = screenWidth / 3
                            var bubbleTipsPosition: BubbleTipPosition = position
                            // Decided from the target's left edge only. With x = 500 on a 1080 px
                            // screen, 500 < 540 gives START.
                            val targetPosition = if (targetView.x < screenWidth / 2) BubbleTargetPosition.START else BubbleTargetPosition.END
                            // AUTO example: screenWidth 1080, target x = 100, width 200 gives
                            // centerX 200 < 360, so DEFAULT. A centerX of 540 falls in the middle
                            // third. With screenHeight 2000 and target y = 600 ≥ 500, that gives
                            // BOTTOM.
                            if (position == BubbleTipPosition.AUTO) {
                                val centerX = targetView.x + (targetView.width / 2)
                                bubbleTipsPosition =
                                    if ((centerX < sideWidth) || (centerX > (screenWidth - sideWidth))) {
                                        BubbleTipPosition.DEFAULT
                                    } else {
                                        // BOTTOM places the bubble above the target and TOP places
                                        // it below, as the when branches show.
                                        if (targetView.y >= (screenHeight / 4)) BubbleTipPosition.BOTTOM else BubbleTipPosition.TOP
                                    }
                            }
                            LogTracer.i {
                                "$NAME -> show : $message " +
                                    "\nposition : $position " +
                                    "\navt_cp_base_ly_bubble_tips.width : " + this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredWidth +
                                    "\ntargetView.width : ${targetView.width}" +
                                    "\nbubbleTipsPosition: $bubbleTipsPosition " +
                                    "\ntargetPosition: $targetPosition" +
                                    " \ntargetPositionX: ${targetView.x} " +
                                    "\n"
                            }

                            // Tooltip Position
                            var posX = targetView.x - (this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredWidth / 2) + (targetView.measuredWidth / 2)
                            // posX centres the bubble horizontally on the target. A 400 px bubble
                            // over a target at x = 340 with width 400 gives 340 − 200 + 200 = 340.
                            // posY stays 0 only until a branch sets it.
                            var posY = 0f

                            // Pointer Position
                            var imgX: Float = (this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredWidth / 2) - (this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredWidth / 2).toFloat()
                            var imgY: Float = 0f
                            var rotation: Float = 0f
                            // AUTO never reaches this when, because it was resolved above. The
                            // else branch therefore handles only DEFAULT.
                            when (bubbleTipsPosition) {
                                BubbleTipPosition.TOP -> {
                                    // The bubble's top sits at the target's bottom edge, and the
                                    // pointer, flipped 180°, is pulled up past the bubble's top
                                    // edge.
                                    posY = targetView.y + targetView.measuredHeight
                                    imgY = -(this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredHeight / 2.2f)
                                    rotation = 180f
                                }
                                BubbleTipPosition.BOTTOM -> {
                                    // The bubble's bottom sits at the target's top edge, and the
                                    // pointer is placed near the bubble's lower edge without
                                    // rotation.
                                    posY = targetView.y - this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredHeight
                                    imgY = (this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredHeight - this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredHeight / 2).toFloat() * 0.97f
                                    rotation = 0f
                                }
                                else -> {
                                    // The bubble is centred vertically on the target and sits
                                    // beside it. START puts it right of the target and END to its
                                    // left, overriding the centred posX.
                                    posY = targetView.y + ((targetView.measuredHeight / 2) - (this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredHeight / 2))
                                    posX = if (targetPosition == BubbleTargetPosition.START) targetView.x + targetView.measuredWidth else targetView.x - this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredWidth
                                    imgY = this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredHeight.toFloat()
                                    imgX = if (targetPosition == BubbleTargetPosition.START) {
                                        -(this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredWidth / 2.2f)
                                    } else {
                                        (this@CashButtonOverlayBubbleTips.findViewById<RelativeLayout>(R.id.avt_cp_base_ly_bubble_tips).measuredWidth - this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).measuredWidth / 2) * 0.99f
                                    }
                                    // The pointer is rotated to face the target: 90° when the
                                    // bubble is on the right, 270° when on the left.
                                    rotation = if (targetPosition == BubbleTargetPosition.START) 90f else 270f
                                }
                            }
                            LogTracer.i { "$NAME ->$posX $imgX" }

                            // Pointer x/y are set relative to its parent inside the inflated
                            // layout, not to the screen.
                            this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).x = imgX
                            this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).y = imgY
                            this@CashButtonOverlayBubbleTips.findViewById<ImageView>(R.id.avt_cp_base_tooltips_pointer).rotation = rotation

                            // Moves this whole overlay, so placement is in the coordinate space of
                            // this view's parent.
                            this@CashButtonOverlayBubbleTips.x = posX
                            this@CashButtonOverlayBubbleTips.y = posY

                            // Show Tooltip
                            toVisible(true)
                            // Runs only after the bubble has been positioned and made visible.
                            onShowCallback()
                        }
                } else {
                    LogTracer.i { "$NAME -> show return !targetView.isVisible " }
                }
            },
            delay
        )
    }

    companion object {
        /**
         * Prefix for every log line this class writes.
         */
        const val NAME = "CashButtonToolTips"
    }

    /**
     * Inflates the layout into this FrameLayout, hides it, and wires the close icon.
     */
    init {
        /* inflate view */
        LayoutInflater
            .from(context)
            .inflate(R.layout.avtcb_ly_component_cash_button_tool_tips, this)

        /* initialize view */
        this@CashButtonOverlayBubbleTips.toVisible(false)
        // Starting hidden means a dismiss before any show only posts its callback.
        this@CashButtonOverlayBubbleTips.isVisible = false

        /* initialize event */
        this@CashButtonOverlayBubbleTips
            .findViewById<ImageView>(R.id.avt_cp_base_iv_bubble_tips_close)
            .setOnClickListener {
                // Dismisses with the default no-op callback. Any callback set with
                // setOnDisimissCallback still runs.
                this@CashButtonOverlayBubbleTips.dismiss()
            }
    }

    /**
     * AUTO is replaced at show time by DEFAULT, TOP or BOTTOM. DEFAULT means side placement beside
     * the target.
     */
    enum class BubbleTipPosition {
        AUTO, DEFAULT, TOP, BOTTOM
    }

    /**
     * Which half of the screen the target's x falls in. It affects placement only in the side
     * (DEFAULT) branch.
     */
    enum class BubbleTargetPosition {
        START, END
    }
}
