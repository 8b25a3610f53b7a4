/*
 * Shows a daily sentence fetched over the network, with a loading state and an error state.
 * onCreate checks for a network and a local IP address. If both are present, it asks EuDictHttpApi
 * for startup content with this activity as the ExplainListener; otherwise it shows the error tips
 * at once. The listener callbacks then clear the loading views and either fill the sentence text
 * or show the error tips with a toast.
 */
package com.altatro.dict.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast
import app.util.DeviceUtils
import app.util.ToastUtils
import com.altatro.dict.api.EuDictHttpApi
import com.altatro.eudic.R
import dict.lookup.network.ExplainItem
import dict.lookup.network.ExplainListener
import kotlinx.android.synthetic.main.activity_daily_sentence.*

class DailySentenceActivity : BaseActivity(), ExplainListener {
    // Hides both loading views, shows the error tips and toasts the message.
    override fun onError(errMsg: String?) {
        loadingProgress.visibility = View.GONE
        tv_loading_tip.visibility = View.GONE
        network_error_tips.visibility = View.VISIBLE
        ToastUtils.showText(this, errMsg, Toast.LENGTH_SHORT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_daily_sentence)

        val localIpAddress = DeviceUtils.localIpAddress()
        val isNetworkAvailable = DeviceUtils.isNetworkAvailable(this)
        // Both checks must pass. For example, a connected device whose localIpAddress is empty
        // never sends the request and only shows the error tips.
        if (isNetworkAvailable && !TextUtils.isEmpty(localIpAddress)) {
            EuDictHttpApi.getInstance().fetchStartupContent(this)
            loadingProgress.visibility = View.VISIBLE
            tv_loading_tip.visibility = View.VISIBLE
        } else {
            network_error_tips.visibility = View.VISIBLE
        }
    }

    // Handled like a failure: loading is hidden, the error tips appear and the received string is
    // toasted. It posts through runOnUiThread so it can touch views when called from another
    // thread.
    override fun onSentenceSelected(sentence: String?) {
        runOnUiThread {
            loadingProgress.visibility = View.GONE
            tv_loading_tip.visibility = View.GONE
            network_error_tips.visibility = View.VISIBLE
            ToastUtils.showText(this, sentence, Toast.LENGTH_SHORT)
        }
    }

    // Fills the original-text view from line and the second view from lineCn on the UI thread.
    override fun onExplainLoaded(response: ExplainItem) {
        runOnUiThread {
            loadingProgress.visibility = View.GONE
            tv_loading_tip.visibility = View.GONE
            tvDailySentenceOriginal.text = response.line
            tvDailySentenceCN.text = response.lineCn
        }
    }

    companion object {
        fun start(context: Context) {
            val starter = Intent(context, DailySentenceActivity::class.java)
            context.startActivity(starter)
        }
    }
}
