package app.dict.ui.span

import android.text.TextPaint
import android.text.style.ClickableSpan

/**
 * A clickable span that keeps the colour of the text under it and draws no underline.
 */
abstract class ClickSpan : ClickableSpan() {
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
