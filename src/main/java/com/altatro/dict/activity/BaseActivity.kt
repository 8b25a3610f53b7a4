package com.altatro.dict.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.altatro.eudic.R

/**
 * Base of the app's screens. A screen whose enableSwipeToDismiss() returns false cannot be swiped
 * away.
 */
open class BaseActivity : AppCompatActivity() {

    open fun enableSwipeToDismiss() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        if (!enableSwipeToDismiss()) {
            setTheme(R.style.AppTheme_NoSwipe)
        }
        super.onCreate(savedInstanceState)
    }
}
