/*
 * Loads a URL into an ImageView with Picasso, one drawable serving as both placeholder and error
 * image; calls made off the main thread are re-posted.
 */
package app.dict.download

import android.os.Looper
import android.widget.ImageView
import com.squareup.picasso.Picasso
import com.altatro.eudic.R

fun ImageView.loadImage(
    url: String,
    placeId: Int = R.drawable.icon_placeholder_square
) {
    // 切换已主线程
    if (Looper.getMainLooper() != Looper.myLooper()) {
        post {
            loadImage(url, placeId)
        }
    } else {
        Picasso.get()
            .load(url)
            .placeholder(placeId)
            .error(placeId)
            .into(this)
    }
}
