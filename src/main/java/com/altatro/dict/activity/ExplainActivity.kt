/*
 * Shows a dictionary entry in a WebView driven by ExplainWebViewClient, starting from the DBIndex
 * passed in the intent. The client reports loading through the WordExplainOutCallback methods,
 * which show or hide the spinner. The like button adds the current word to the study list or
 * removes it. The back button steps through the client's jump history and closes the screen when
 * one entry is left. Each title update reads the study rating of the client's current index to
 * refresh the like icon.
 */
package com.altatro.dict.activity

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import android.widget.Toast
import com.altatro.dict.DBIndex
import app.dict.download.StudyListHelper
import com.altatro.dict.io.http.WordExplainOutCallback
import com.altatro.dict.ui.widget.ExplainWebViewClient
import com.altatro.dict.util.JniApi
import app.util.ToastUtils
import com.altatro.eudic.R
import com.altatro.ting.widget.AppLoadingView
import com.altatro.ting.widget.AppMarqueeTextView

class ExplainActivity : BaseActivity(), WordExplainOutCallback {
    private val TAG = "ExplainActivity"
    /**
     * Lazy so that findViewById runs only after setContentView in onCreate; creating the client at
     * construction would look up the WebView before the layout exists.
     */
    val client by lazy {
        ExplainWebViewClient(this, findViewById(R.id.webView))
    }

    /**
     * Treated as liked when the study rating of the shown word is above zero; setTitle sets it,
     * and the like button flips it.
     */
    var currentWordIsLiked = false

    /**
     * Each callback posts its visibility change through runOnUiThread, so the client may call it
     * from any thread.
     */
    override fun onError() {
        runOnUiThread { findViewById<AppLoadingView>(R.id.loadingProgress).visibility = View.GONE }
    }

    override fun onLoading() {
        runOnUiThread { findViewById<AppLoadingView>(R.id.loadingProgress).visibility = View.VISIBLE }
    }

    override fun onSuccess() {
        runOnUiThread { findViewById<AppLoadingView>(R.id.loadingProgress).visibility = View.GONE }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_explain)
        val idx = intent.getParcelableExtra<DBIndex>(DBIndex.IntentExtraName)
        findViewById<WebView>(R.id.webView).webViewClient = client
        findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        // Navigation starts only after the client is attached and JavaScript is enabled, so the
        // first page loads with both in place.
        client.navigateIndex(idx, this)

        findViewById<ImageView>(R.id.iv_search_word_explain_like).setOnClickListener {
            // The branch reads the old state before it is flipped below: when the word is liked,
            // it is removed and then marked not liked.
            if (currentWordIsLiked) {
                removeStudyList(client.currentIdx)
            } else {
                addStudyList(client.currentIdx)
            }
            currentWordIsLiked = !currentWordIsLiked
            findViewById<ImageView>(R.id.iv_search_word_explain_like).isSelected = currentWordIsLiked
        }
        findViewById<ImageView>(R.id.iv_search_word_explain_back).setOnClickListener {
            // A size of 1 means only the current entry is left, so the screen closes. With 3
            // entries, pop drops the current one and lastElement navigates to the previous one
            // while keeping it in the history.
            if (client.jumpHistory.size <= 1) {
                finish()
            } else {
                client.jumpHistory.pop()
                client.navigateIndex(client.jumpHistory.lastElement(), this)
            }
        }
    }

    override fun setTitle(title: CharSequence?) {
        findViewById<AppMarqueeTextView>(R.id.tv_search_word_content).text = title
        // Reads the rating for the client's current index, not the title text, so the like icon
        // follows whatever the client last navigated to.
        val studyRating = JniApi.getStudyRating(JniApi.ptr_Customize(), client.currentIdx.word, client.currentIdx.recordType)
        currentWordIsLiked = studyRating.rating > 0
        findViewById<ImageView>(R.id.iv_search_word_explain_like).isSelected = currentWordIsLiked
    }


    private fun addStudyList(index: DBIndex) {
        StudyListHelper.addWordIfMissing(index.word);
        ToastUtils.showText(this, getString(R.string.word_lib_text_add, index.word), Toast.LENGTH_SHORT)
    }

    private fun removeStudyList(index: DBIndex?) {
        StudyListHelper.clearStudyRate(index);
        ToastUtils.showText(this, getString(R.string.word_lib_text_delete), Toast.LENGTH_SHORT)
    }


}
