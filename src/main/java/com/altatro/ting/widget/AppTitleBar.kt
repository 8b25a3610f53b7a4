package com.altatro.ting.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/**
 * A screen's title row; the layouts put its leftText in it.
 */
class AppTitleBar(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs)
