/*
 * Sends the user to the privacy prompt and closes until the prompt has been agreed to. After that
 * it builds a three-page pager whose middle page is the one StudyFragment held in a field, so that
 * the broadcast receiver and onActivityResult can reach it. Both paths either reload that page at
 * once or leave flags in its arguments bundle. The receiver is registered only after the privacy
 * check passes, and it is unregistered in onDestroy.
 */
package com.altatro.dict.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import app.dict.download.AppConstants
import app.dict.fragment.DictFragment
import app.dict.fragment.MenuFragment
import app.dict.fragment.StudyFragment
import app.util.DeviceUtils
import com.altatro.dict.util.JniApi
import com.altatro.eudic.R

/**
 * The launcher: the privacy prompt until it is agreed to, then three pages (search, study list,
 * menu). It hands what the other screens send on to the study page.
 */
class MainActivity : BaseActivity() {

    /**
     * The arguments are given an empty Bundle up front, so each `arguments?.putBoolean` below has
     * a bundle to write into, even before the page is attached or shown.
     */
    private val studyFragment = StudyFragment().apply { arguments = Bundle() }

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                // Sent once the no-Wi-Fi prompt is continued: it sets the same play flag that
                // onActivityResult sets directly when Wi-Fi is on.
                AppConstants.NOTIFY_NO_WIFI_PLAY_STATE ->
                    studyFragment.arguments?.putBoolean(StudySettingsActivity.PLAY_KEY, true)
                // A study page that is resumed reloads its words now. Otherwise only the flag is
                // left in its arguments.
                AppConstants.NOTIFY_USER_STATE_CHANGE ->
                    if (studyFragment.isResumed) studyFragment.initStudyWords()
                    else studyFragment.arguments?.putBoolean(AppConstants.REFRESH_AFTER_LOGIN_ACTION, true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This check comes after super.onCreate, so BaseActivity's theme choice has already run.
        // The finish and return skip the layout and the receiver registration.
        if (!JniApi.prefs.getBoolean(AppConstants.AGREE_PRIVACY_KEY, false)) {
            TipsActivity.start(this, TipsActivity.TYPE_PRIVACY)
            finish()
            return
        }
        setContentView(R.layout.activity_main)
        // The page order is fixed: 0 is search, 1 is study and 2 is the menu. getItem hands back
        // these same instances each time.
        val pages = listOf(DictFragment(), studyFragment, MenuFragment())
        findViewById<ViewPager>(R.id.pager).adapter = object :
            FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size
            override fun getItem(position: Int) = pages[position]
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, IntentFilter().apply {
            addAction(AppConstants.NOTIFY_NO_WIFI_PLAY_STATE)
            addAction(AppConstants.NOTIFY_USER_STATE_CHANGE)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the result code is checked, not requestCode, so a RESULT_CODE_PLAY from any screen
        // started here counts. An empty Wi-Fi address is taken to mean no Wi-Fi.
        if (resultCode == StudySettingsActivity.RESULT_CODE_PLAY) {
            // Off Wi-Fi the prompt asks first; its "continue" comes back as NOTIFY_NO_WIFI_PLAY_STATE.
            if (DeviceUtils.wifiIpAddress(this).isEmpty()) {
                TipsActivity.start(this, TipsActivity.TYPE_NETWORK_NO_WIFI)
            } else {
                studyFragment.arguments?.putBoolean(StudySettingsActivity.PLAY_KEY, true)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver)
    }
}
