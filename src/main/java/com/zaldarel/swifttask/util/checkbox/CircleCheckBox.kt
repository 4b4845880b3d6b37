/*
 * Draws a round toggle as a custom View, with the circle fitted inside the padded area. A tap goes
 * through performClick, which flips isChecked. The setter redraws and calls the listener only when
 * the value really changes, so setting the current value again does nothing. onMeasure asks for
 * 24dp plus padding. onDraw strokes the outline when unchecked and fills it when checked, then
 * strokes a tick over the fill.
 */
package com.zaldarel.swifttask.util.checkbox

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zaldarel.swifttask.R

/**
 * A round check box: an outlined circle when unchecked, a filled circle with a check mark when
 * checked. A tap toggles it, and every change of isChecked is reported to the listener.
 */
class CircleCheckBox(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    fun interface OnCheckedChangeListener {
        fun onCheckedChanged(checkBox: CircleCheckBox, isChecked: Boolean)
    }

    private var listener: OnCheckedChangeListener? = null

    /**
     * The listener fires for changes made in code as well as for taps, because both go through
     * this setter.
     */
    var isChecked: Boolean = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
                listener?.onCheckedChanged(this, value)
            }
        }

    /**
     * Converts dp to pixels. At density 2 both strokes are 4px wide and the default box is 48px.
     */
    private val density = context.resources.displayMetrics.density
    private val accentColor = ContextCompat.getColor(context, R.color.colorAccent)

    /**
     * This paint's style is set again on every draw, because the checked state fills with it and
     * the unchecked state strokes with it.
     */
    private val circlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        strokeWidth = 2 * density
    }
    private val checkPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * The path is reused and reset on each draw, so onDraw allocates nothing.
     */
    private val checkPath = Path()

    init {
        // Without this, a tap would not reach performClick, and the box could only change from
        // code.
        isClickable = true
    }

    fun setOnCheckedChangeListener(listener: OnCheckedChangeListener?) {
        this.listener = listener
    }

    override fun performClick(): Boolean {
        // The state flips before super runs, so any OnClickListener already reads the new value.
        isChecked = !isChecked
        return super.performClick()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Without a given size the box is 24dp plus its padding.
        val size = (24 * density).toInt()
        // resolveSize keeps an exact size from the parent and caps the wanted size under an
        // at-most limit.
        setMeasuredDimension(resolveSize(size + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(size + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width - paddingLeft - paddingRight
        val height = height - paddingTop - paddingBottom
        val cx = paddingLeft + width / 2f
        val cy = paddingTop + height / 2f
        // The radius leaves a full stroke width of margin. In a 48px box with a 4px stroke it is
        // 20, so the outline's outer edge sits at 22. The checked fill below also reaches 22 (20 +
        // 4/2), so both states look the same size.
        val radius = minOf(width, height) / 2f - circlePaint.strokeWidth
        // A box that is too small skips drawing. For example, 4px of content with a 4px stroke
        // gives a radius of -2.
        if (radius <= 0) return

        if (isChecked) {
            circlePaint.style = Paint.Style.FILL
            canvas.drawCircle(cx, cy, radius + circlePaint.strokeWidth / 2, circlePaint)
            checkPath.reset()
            // The tick's points scale with the radius. At radius 20 they are (cx-9, cy+0.4),
            // (cx-2.4, cy+7) and (cx+9.6, cy-6). Screen y grows downward, so the last point ends
            // high on the right.
            checkPath.moveTo(cx - radius * 0.45f, cy + radius * 0.02f)
            checkPath.lineTo(cx - radius * 0.12f, cy + radius * 0.35f)
            checkPath.lineTo(cx + radius * 0.48f, cy - radius * 0.3f)
            canvas.drawPath(checkPath, checkPaint)
        } else {
            circlePaint.style = Paint.Style.STROKE
            canvas.drawCircle(cx, cy, radius, circlePaint)
        }
    }
}
