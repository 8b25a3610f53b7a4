/*
 * Downloads the main dictionary database and shows its progress. onCreate starts the download
 * through LocalStorage and keeps the returned MainDbDownloader; this activity serves as the
 * download callback. onStarted, onProgress, onStatus, onDownloaded and onFailure update the title,
 * bar and error views. onSuccess restarts the app. Leaving the screen, including by the cancel
 * text, ends in onDestroy, which cancels the download.
 */
package com.altatro.dict.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.View
import app.dict.download.AppConstants
import app.dict.download.MainDbDownloader
import com.altatro.dict.LocalStorage
import com.altatro.eudic.R
import kotlinx.android.synthetic.main.activity_download_offline_package.*
import java.lang.ref.WeakReference

class DownloadOfflinePackageActivity : BaseActivity(), MainDbDownloader.DownloadCallback {

    val TAG: String = this::class.java.simpleName

    var mainDbDownloader: MainDbDownloader? = null

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, DownloadOfflinePackageActivity::class.java)
            context.startActivity(starter)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the download once the screen is gone; the cancel text reaches here through finish.
        mainDbDownloader?.cancel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_download_offline_package)
        // The activity is passed both wrapped in a WeakReference and directly as the callback. The
        // downloader is kept so onDestroy can cancel it.
        mainDbDownloader = LocalStorage.sharedInstance().downloadMainDb(WeakReference(this), this)
        tv_download_offline_package_cancel.setOnClickListener {
            finish()
        }
    }

    override fun onSuccess() {
        // Relaunch the app after a short delay, then kill the current process
        Handler(Looper.getMainLooper())
            .postDelayed({
                // Runs DELAY_MILLIS after success on the main looper.
                val intent =
                    baseContext.packageManager.getLaunchIntentForPackage(packageName)
                // CLEAR_TASK starts the launch activity in a fresh task; killProcess then ends
                // this process right after the request.
                intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                startActivity(intent)
                Process.killProcess(Process.myPid())
            }, AppConstants.DELAY_MILLIS)
    }

    /**
     * progress is a percentage, e.g. 45 shows "45%" and "45/100" and sets the bar to 45.
     */
    override fun onProgress(progress: Int) {
        // Updates views without runOnUiThread, so it must be called on the main thread.
        pb_download_offline_package.progress = progress
        tv_download_offline_package_percent.text = "$progress%"
        tv_download_offline_package_count.text = "${progress}/100"
    }

    override fun onStarted() {
        // Also sets the cancel label to the cancel-download text.
        tv_download_offline_package_title.text = getString(R.string.progs_download_dic)
        tv_download_offline_package_cancel.text = getString(R.string.btn_cancel_download)
    }

    override fun onStatus(status: String?) {
        // The status string replaces the title and the cancel label is cleared.
        tv_download_offline_package_title.text = status
        tv_download_offline_package_cancel.text = ""
    }

    override fun onFailure() {
        runOnUiThread {
            // Hides the container view and shows network_error_tips.
            network_error_tips_container.visibility = View.GONE
            network_error_tips.visibility = View.VISIBLE
        }
    }

    override fun onDownloaded() {
        runOnUiThread {
            // Only the title changes here; the restart happens in onSuccess.
            tv_download_offline_package_title.text =
                getString(R.string.alert_mobile_download_finish)
        }
    }
}
