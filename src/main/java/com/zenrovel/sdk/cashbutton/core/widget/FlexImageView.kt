/*
 * Measures an image view so that it takes the offered width and a height that keeps the drawable's
 * aspect ratio. With no drawable it falls back to the default measurement.
 */
package com.zenrovel.sdk.cashbutton.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.appcompat.widget.AppCompatImageView

import kotlin.math.ceil

class FlexImageView : AppCompatImageView {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (drawable != null) {
            val width = View.MeasureSpec.getSize(widthMeasureSpec)
            // For example, a width of 300 with a 200×100 drawable gives ceil(300 × 100 / 200) =
            // 150. Rounding up avoids cutting off a fractional pixel row.
            val height = ceil(width.toFloat() * drawable.intrinsicHeight / drawable.intrinsicWidth)
                .toInt()
            setMeasuredDimension(width, height)
        } else super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
