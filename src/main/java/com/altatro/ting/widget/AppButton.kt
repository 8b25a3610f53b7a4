/*
 * Rebuilds the background as a StateListDrawable each time either colour changes. Both colours
 * start from the default_cancel colour resources.
 */
package com.altatro.ting.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import com.altatro.eudic.R

/**
 * A button drawn in one colour, and in another while pressed.
 */
class AppButton(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private var normalColor = ContextCompat.getColor(context, R.color.default_cancel)
    private var pressedColor = ContextCompat.getColor(context, R.color.default_cancel_press)

    init {
        isAllCaps = false
        applyColors()
    }

    fun setBackColor(color: Int) {
        normalColor = color
        applyColors()
    }

    fun setBackColorPress(color: Int) {
        pressedColor = color
        applyColors()
    }

    private fun applyColors() {
        background = StateListDrawable().apply {
            // Order matters: StateListDrawable uses the first state set that matches, and the
            // empty set matches every state. With the empty set added first, the pressed colour
            // would never be drawn.
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
            addState(intArrayOf(), ColorDrawable(normalColor))
        }
    }
}
