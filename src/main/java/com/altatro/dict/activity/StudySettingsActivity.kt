/*
 * Offers two actions on a study screen and reports the chosen one to the caller through the
 * activity result. A sync first requires login, then shows the progress view while
 * StudyListHelper.syncWithUi runs, and on success returns RESULT_CODE_SYNC. Play returns
 * RESULT_CODE_PLAY at once. Both paths finish the screen, so the caller tells them apart by the
 * result code.
 */
package com.altatro.dict.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.dict.download.StudyListHelper
import dict.auth.AuthPrefs
import app.util.ToastUtils
import com.altatro.eudic.R
import com.altatro.ting.widget.AppMarqueeTextView
import kotlinx.android.synthetic.main.activity_study_settings.*

class StudySettingsActivity : BaseActivity() {

    // Each key is used twice, as the action of the result Intent and as the name of its boolean
    // extra, which is always true.
    companion object {
        val RESULT_CODE_PLAY = 201
        val PLAY_KEY = "play"
        val RESULT_CODE_SYNC = 202
        val SYNC_KEY = "sync"
    }


    private fun onSyncStudyWordClick(view: View) {
        // When logged out, only a toast is shown: no sync starts and the progress view stays
        // hidden.
        if (!AuthPrefs.isLoggedIn()) {
            ToastUtils.showText(applicationContext, getString(R.string.notify_please_login), Toast.LENGTH_SHORT)
            return
        }
        showLoading(true)
        StudyListHelper.syncWithUi(this) { success, message ->
            onSyncResult(success, message)
        }
    }

    private fun onSyncResult(success: Boolean, message: String) {
        showLoading(false)
        // On failure the message is shown as a toast and the screen stays open with no result set,
        // so the sync row can be tapped again.
        if (!success) {
            ToastUtils.showText(applicationContext, message, Toast.LENGTH_SHORT)
            return
        }
        setResult(RESULT_CODE_SYNC, Intent(SYNC_KEY).apply {
            putExtra(
                StudySettingsActivity.SYNC_KEY, true
            )
        })
        finish()
    }

    private fun onPlayClick(view: View) {
        setResult(RESULT_CODE_PLAY, Intent(PLAY_KEY).apply {
            putExtra(
                StudySettingsActivity.PLAY_KEY, true
            )
        })
        finish()
    }

    private fun showLoading(show: Boolean) {
        if (show) {
            // Each call checks the current visibility first, so calling it twice with the same
            // flag changes nothing.
            if (loadingProgress.visibility == View.GONE)
                loadingProgress.visibility = View.VISIBLE
        } else {
            if (loadingProgress.visibility == View.VISIBLE)
                loadingProgress.visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_study_settings)
        titleBar.findViewById<AppMarqueeTextView>(R.id.leftText).text = getString(R.string.common_menu)
        rl_sync_study_word.setOnClickListener { onSyncStudyWordClick(it) }
        rl_play_word_container.setOnClickListener { onPlayClick(it) }
    }
}
