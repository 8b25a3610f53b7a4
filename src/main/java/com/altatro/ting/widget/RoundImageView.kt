/*
 * Rounds the view's corners by clipping its drawing to a rounded-rectangle outline.
 */
package com.altatro.ting.widget

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import androidx.appcompat.widget.AppCompatImageView
import app.util.DeviceUtils

/**
 * An image clipped to rounded corners.
 */
class RoundImageView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    init {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                // The 8dp radius is converted to pixels, and the outline is sized to the view's
                // current width and height.
                outline.setRoundRect(0, 0, view.width, view.height, DeviceUtils.dp(context, 8f))
            }
        }
        // Without clipToOutline the outline would only shape the shadow and leave the image's
        // corners square.
        clipToOutline = true
    }
}
