/*
 * Draws a dashed line through the centre of the view, either horizontally or vertically. Dash gap,
 * length, thickness, colour and orientation are read once from the DividerView styleable
 * attributes. Init configures a single stroke Paint with a DashPathEffect, so onDraw only needs to
 * pick the end points.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.zenrovel.sdk.cashbutton.R

/**
 * A dashed divider line view, drawn horizontally or vertically.
 */
class DividerView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var ORIENTATION_HORIZONTAL = 0
    var ORIENTATION_VERTICAL = 1

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dashGap: Int
    private val dashLength: Int
    private val dashThickness: Int
    private val color: Int
    private val orientation: Int

    init {
        // Defaults apply when an attribute is missing: a gap of 5 px, a length of 5 px, a
        // thickness of 3 px and black. The typed array is recycled in finally even if a read
        // fails.
        context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.DividerView,
            0,
            0
        ).apply {
            try {
                dashGap = getDimensionPixelSize(R.styleable.DividerView_ldv_dashGap, 5)
                dashLength = getDimensionPixelSize(R.styleable.DividerView_ldv_dashLength, 5)
                dashThickness = getDimensionPixelSize(R.styleable.DividerView_ldv_dashThickness, 3)
                color = getColor(R.styleable.DividerView_ldv_color, Color.BLACK)
                orientation = getInt(
                    R.styleable.DividerView_ldv_orientation,
                    ORIENTATION_HORIZONTAL
                )

                paint.run {
                    color = this@DividerView.color
                    style = Paint.Style.STROKE
                    strokeWidth = dashThickness.toFloat()
                    // The interval array is [dash, gap] with phase 0, so the pattern starts with a
                    // dash. For example, 5 and 5 give alternating 5 px dashes and 5 px spaces.
                    pathEffect = DashPathEffect(
                        floatArrayOf(dashLength.toFloat(), dashGap.toFloat()),
                        0f
                    )
                }
            } finally {
                recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        // Any orientation value other than 0 falls through to the vertical branch.
        if (orientation == ORIENTATION_HORIZONTAL) {
            // For example, a height of 10 px puts the line at y = 5, across the full width.
            val yPos = height * 0.5f
            canvas?.drawLine(0f, yPos, width.toFloat(), yPos, paint)
        } else {
            val xPos = width * 0.5f
            canvas?.drawLine(xPos, 0f, xPos, height.toFloat(), paint)
        }
    }
}
