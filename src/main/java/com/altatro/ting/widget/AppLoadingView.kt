/*
 * A ProgressBar switched to indeterminate mode on creation, so it animates with no progress value.
 */
package com.altatro.ting.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The spinning loading indicator.
 */
class AppLoadingView(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs) {
    init {
        isIndeterminate = true
    }
}
