/*
 * Shows a prompt screen whose title, text and buttons are chosen by the integer "type" extra.
 * onCreate fills the views for that type, then wires both buttons, and each click handler branches
 * on the same type again. The negative button clears login and broadcasts a user-state change for
 * logout, or ends the process when privacy is declined. The positive button opens the login
 * screen, broadcasts a no-wifi play choice, or stores privacy consent and opens MainActivity.
 * Other choices close the screen.
 */
package com.altatro.dict.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.dict.download.AppConstants
import app.dict.download.StudyListHelper
import dict.auth.AuthPrefs
import app.util.DeviceUtils
import app.dict.ui.span.ClickSpan
import com.altatro.dict.ui.widget.DarkAlertDialog
import com.altatro.dict.util.JniApi
import com.altatro.eudic.R
import kotlinx.android.synthetic.main.activity_tips.*
import kotlin.system.exitProcess

class TipsActivity : BaseActivity() {
    companion object {
        /**
         * Stores the type under the same "type" key that the type property reads back.
         */
        @JvmStatic
        fun start(ctx: Context, type: Int) {
            ctx.startActivity(Intent(ctx, TipsActivity::class.java).apply {
                putExtra("type", type)
            })
        }

        const val TYPE_LOGIN = 1
        const val TYPE_LOGOUT = 2
        const val TYPE_PRIVACY = 3
        const val TYPE_NOT_SUPPORT = 4
        const val TYPE_NETWORK_NO_WIFI = 5
        const val TYPE_PLAYBACK_ERROR = 6
        const val TYPE_NEED_PURCHASE = 7
    }

    /**
     * Read from the intent on each access. A missing extra gives TYPE_PRIVACY, so starting this
     * activity without the extra shows the privacy prompt.
     */
    private val type: Int get() = intent.getIntExtra("type", TYPE_PRIVACY)

    /**
     * Swipe-to-dismiss is turned off only for the privacy and no-wifi prompts, so those close
     * through their buttons.
     */
    override fun enableSwipeToDismiss() = type != TYPE_PRIVACY && type != TYPE_NETWORK_NO_WIFI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tips)

        when (type) {
            TYPE_PRIVACY -> {
                tipsTitle.setText(R.string.common_user_privacy)
                // When DeviceUtils.isEmui() is true, a separate privacy text is shown as plain
                // scrollable text with no links.
                if (DeviceUtils.isEmui()) {
                    tipsSummary.setText(R.string.privacy_text)
                    tipsSummary.movementMethod = ScrollingMovementMethod.getInstance()
                } else {
                    // The first and the last 《…》 title in the text become clickable links
                    val str = getString(R.string.notify_summary_privacy)
                    val s = SpannableString(str)
                    val firstStart = str.indexOf("《")
                    val firstEnd = str.indexOf("》")
                    // A title starting at index 0 is not linked. The span runs to firstEnd + 1 so
                    // the closing bracket is included: a title with 《 at 3 and 》 at 5 covers 3
                    // until 6.
                    if (firstStart > 0 && firstEnd > 0 && firstStart < firstEnd) {
                        s.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    this,
                                    R.color.colorPrimary
                                )
                            ), firstStart, firstEnd + 1, SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        s.setSpan(object : ClickSpan() {
                            override fun onClick(widget: View) {
                                QRCodeActivity.start(
                                    this@TipsActivity,
                                    QRCodeActivity.TYPE_USER_PROTOCOL
                                )
                            }

                        }, firstStart, firstEnd + 1, SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // With only one 《…》 pair in the text, lastIndexOf finds the same indices as
                    // indexOf, so this second colour span and click span land on the same title as
                    // the first pair.
                    val lastStart = str.lastIndexOf("《")
                    val lastEnd = str.lastIndexOf("》")
                    if (lastStart > 0 && lastEnd > 0 && lastStart < lastEnd) {
                        s.setSpan(
                            ForegroundColorSpan(
                                ContextCompat.getColor(
                                    this,
                                    R.color.colorPrimary
                                )
                            ), lastStart, lastEnd + 1, SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        s.setSpan(object : ClickSpan() {
                            override fun onClick(widget: View) {
                                QRCodeActivity.start(
                                    this@TipsActivity,
                                    QRCodeActivity.TYPE_USER_PRIVACY
                                )
                            }

                        }, lastStart, lastEnd + 1, SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    // LinkMovementMethod passes taps on the text to the click spans. The
                    // transparent highlight hides the tint that would otherwise show on the tapped
                    // span.
                    tipsSummary.movementMethod = LinkMovementMethod.getInstance()
                    tipsSummary.text = s
                    tipsSummary.highlightColor = Color.TRANSPARENT
                }
                tipsPositiveBtn.setText(R.string.common_agree)
                tipsNegativeBtn.setText(R.string.common_disagree)
            }
            TYPE_LOGIN -> {
                tipsTitle.setText(R.string.common_login)
                tipsSummary.setText(R.string.notify_summary_login)
                // The login prompt offers only the positive button.
                tipsNegativeBtn.visibility = View.GONE
                tipsPositiveBtn.setText(R.string.common_login)
            }
            TYPE_LOGOUT -> {
                tipsTitle.setText(R.string.common_logout)
                tipsSummary.setText(R.string.notify_summary_logout)
                // For logout only the negative button is visible, and it is labelled as the logout
                // action, so it confirms rather than cancels.
                tipsPositiveBtn.visibility = View.GONE
                tipsNegativeBtn.setText(R.string.common_logout)
            }
            TYPE_NOT_SUPPORT -> {
                tipsTitle.visibility = View.GONE
                tipsSummary.text = getString(R.string.not_support)
                tipsPositiveBtn.visibility = View.GONE
                tipsNegativeBtn.setText(R.string.common_button_ok)
            }
            TYPE_NETWORK_NO_WIFI -> {
                tipsTitle.visibility = View.GONE
                tipsSummary.setText(R.string.no_wifi_warning)
                // Cancel reaches the else branch of the negative handler and only closes the
                // screen.
                tipsNegativeBtn.setText(R.string.common_cancel)
                tipsPositiveBtn.setText(R.string.continue_play)
            }
            TYPE_PLAYBACK_ERROR -> {
                tipsTitle.setText(R.string.playback_error_title)
                tipsSummary.text = getString(R.string.network_error)
                tipsPositiveBtn.visibility = View.GONE
                tipsNegativeBtn.setText(R.string.common_button_ok)
            }
            TYPE_NEED_PURCHASE -> {
                tipsTitle.visibility = View.GONE
                tipsSummary.text = getString(R.string.need_purchase)
                tipsPositiveBtn.visibility = View.GONE
                tipsNegativeBtn.setText(R.string.common_button_ok)
            }
        }
        // Only logout and privacy do more than close. Privacy never returns, and logout goes on to
        // the dialog below.
        tipsNegativeBtn.setOnClickListener {
            when (type) {
                TYPE_LOGOUT -> {
                    // The broadcast goes through the app-wide context, so receivers registered on
                    // the local broadcast manager get the state change.
                    AuthPrefs.clearAuth()
                    LocalBroadcastManager.getInstance(JniApi.appcontext)
                        .sendBroadcast(Intent(AppConstants.NOTIFY_USER_STATE_CHANGE))
                }
                // Declining privacy ends the whole process with status 0. exitProcess does not
                // return, so nothing after it runs.
                TYPE_PRIVACY -> exitProcess(0)
                else -> {
                    finish()
                    // Returning here skips the dialog below, which only logout reaches.
                    return@setOnClickListener
                }
            }

            // After logout, the screen closes only after a choice in this dialog. onDelete also
            // resets the study list before closing.
            DarkAlertDialog(this, object : DarkAlertDialog.ButtonCallback {
                override fun onSave() {
                    finish()
                }

                override fun onDelete() {
                    StudyListHelper.resetForLogout()
                    finish()
                }
            }).show()
        }
        // Only the privacy, login and no-wifi prompts leave this button visible, and each has a
        // branch here. finish runs after any of them.
        tipsPositiveBtn.setOnClickListener {
            when (type) {
                TYPE_LOGIN -> QRCodeActivity.start(
                    this,
                    QRCodeActivity.TYPE_LOGIN
                )
                // The no-wifi choice is reported only by this broadcast, and the screen then
                // closes.
                TYPE_NETWORK_NO_WIFI -> LocalBroadcastManager
                    .getInstance(JniApi.appcontext).sendBroadcast(Intent(AppConstants.NOTIFY_NO_WIFI_PLAY_STATE))
                TYPE_PRIVACY -> {
                    // Consent is written before MainActivity opens. apply queues the disk write
                    // without blocking.
                    JniApi.prefs.edit().putBoolean(AppConstants.AGREE_PRIVACY_KEY, true).apply()
                    startActivity(Intent(this, MainActivity::class.java))
                }
            }
            finish()
        }
    }
}
