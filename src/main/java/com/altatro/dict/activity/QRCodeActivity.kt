/*
 * Shows one of three QR codes, chosen by the "type" intent extra that start sets: login, user
 * privacy or user protocol. bindQRCodeInfo sets the title and summary for that type and starts the
 * matching network fetch, and the refresh button runs it again. For login, the fetched token goes
 * to checkLoginStatus, and its tips replace the summary. A successful login clears the retry flag
 * in ScopedCache, requests a study-list sync and closes the screen. The flag is set to 1 on each
 * login load and reset to 0 on success and in onDestroy.
 */
package com.altatro.dict.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import app.dict.download.StudyListHelper
import app.dict.download.loadImage
import app.util.ScopedCache
import com.altatro.dict.api.EuDictHttpApi
import com.altatro.eudic.R
import com.altatro.ting.widget.AppButton
import com.altatro.ting.widget.AppMarqueeTextView
import com.altatro.ting.widget.AppTitleBar
import com.altatro.ting.widget.RoundImageView

class QRCodeActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        bindQRCodeInfo()
        findViewById<AppButton>(R.id.btnRefresh).setOnClickListener {
            bindQRCodeInfo()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        //退出页面后清除本次缓存的重试状态
        ScopedCache.getInstance().put(ScopedCache.SCOPE_USER_LOGIN_RESULT_RETRY_ENABLE, "retry", 0)
    }

    private fun fetchType(): Int {
        // When the extra is missing, the screen falls back to the login QR code.
        return intent.getIntExtra("type", TYPE_LOGIN)
    }

    private fun bindQRCodeInfo() {
        // Any other type value leaves the layout's default text and image unchanged.
        when (fetchType()) {
            //用户协议
            TYPE_USER_PROTOCOL -> {
                findViewById<AppTitleBar>(R.id.titleBar).findViewById<AppMarqueeTextView>(R.id.leftText).setText(R.string.common_user_protocol)
                findViewById<TextView>(R.id.summary).setText(R.string.common_qrcode_summary)
                loadPrivacyOrProtocol()
            }
            //隐私政策
            TYPE_USER_PRIVACY -> {
                findViewById<AppTitleBar>(R.id.titleBar).findViewById<AppMarqueeTextView>(R.id.leftText).setText(R.string.common_user_privacy)
                findViewById<TextView>(R.id.summary).setText(R.string.common_qrcode_summary)
                loadPrivacyOrProtocol()
            }
            //登录二维码
            TYPE_LOGIN -> {
                findViewById<AppTitleBar>(R.id.titleBar).findViewById<AppMarqueeTextView>(R.id.leftText).setText(R.string.common_login)
                findViewById<TextView>(R.id.summary).setText(R.string.login_hint)
                loadLoginImage()
            }
            else -> {
            }
        }
    }

    private fun loadLoginImage() {
        //将显示重试按钮重置为可显示
        ScopedCache.getInstance().put(ScopedCache.SCOPE_USER_LOGIN_RESULT_RETRY_ENABLE, "retry", 1);
        EuDictHttpApi.getInstance().fetchLoginQrInfo { success, data ->
            if (!success) {
                // On a failed fetch only the refresh button is shown, so the user can call
                // bindQRCodeInfo again.
                showRetryButton()
                return@fetchLoginQrInfo
            }
            hideRetryButton()
            val qrCodeView = findViewById<RoundImageView>(R.id.qrcodeImage)
            val imageUrl = data["login_qrcode_url"].toString()
            qrCodeView.loadImage(imageUrl)
            //获取完二维码之后，判断是否登录成功
            EuDictHttpApi.getInstance().checkLoginStatus(data["login_token"].toString()) { register, tips ->
                runOnUiThread {
                    // The summary is replaced by the tips on every status callback, whether or not
                    // the login succeeded.
                    findViewById<TextView>(R.id.summary).setText(tips)
                    //登陆成功之后，取消重试
                    if (register) {
                        ScopedCache.getInstance().put(ScopedCache.SCOPE_USER_LOGIN_RESULT_RETRY_ENABLE, "retry", 0);
                        StudyListHelper.syncIfDue(true);
                        //扫码登陆完成之后，需要关闭二维码显示页面
                        finish()
                    }
                }
            }
        }
    }

    //加载"隐私政策"/"用户协议"的二维码
    private fun loadPrivacyOrProtocol() {
        // Used only for the privacy and protocol types. A failure shows the network error tip
        // rather than the refresh button.
        EuDictHttpApi.getInstance().fetchLicenseInfo { success, data ->
            if (!success) {
                showNetError()
                return@fetchLicenseInfo
            }
            hideRetryButton()
            val imgUrl =
                when (fetchType()) {
                    TYPE_USER_PRIVACY -> data["user_privacy_qrcode_url"].toString()
                    TYPE_USER_PROTOCOL -> data["user_protocol_qrcode_url"].toString()
                    else -> ""
                }
            // The placeholder drawable is passed here, but not for the login image.
            findViewById<RoundImageView>(R.id.qrcodeImage).loadImage(imgUrl, R.drawable.icon_placeholder_square)
        }
    }

    /**
     * These helpers post to the UI thread so the network callbacks can call them directly.
     */
    private fun showNetError() {
        runOnUiThread {
            findViewById<View>(R.id.network_error_tips).visibility = View.VISIBLE
        }
    }

    private fun hideRetryButton() {
        runOnUiThread {
            findViewById<AppButton>(R.id.btnRefresh).visibility = View.GONE
        }
    }

    private fun showRetryButton() {
        runOnUiThread {
            findViewById<AppButton>(R.id.btnRefresh).visibility = View.VISIBLE
        }
    }

    companion object {

        /**
         * These values travel as the "type" extra and are matched in bindQRCodeInfo and
         * loadPrivacyOrProtocol.
         */
        const val TYPE_LOGIN: Int = 1
        const val TYPE_USER_PRIVACY: Int = 2
        const val TYPE_USER_PROTOCOL: Int = 3

        @JvmStatic
        fun start(ctx: Context, type: Int) {
            val intent = Intent(ctx, QRCodeActivity::class.java)
            intent.putExtra("type", type)
            ctx.startActivity(intent)
        }
    }

}
