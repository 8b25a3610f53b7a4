/*
 * Builds the main menu. It has a sign-in row, which shows the user name under a logout title when
 * logged in, and a daily sentence row. An offline package row is added only once the main database
 * is ready. Clicks are dispatched by the row's icon. onResume rebuilds the list only when the
 * login status differs from the one seen by the last load.
 */
package app.dict.fragment

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dict.download.DictLookup
import app.dict.download.MainMenu
import app.util.DeviceUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.altatro.dict.activity.DailySentenceActivity
import com.altatro.dict.activity.DownloadOfflinePackageActivity
import com.altatro.dict.activity.QRCodeActivity
import com.altatro.dict.activity.TipsActivity
import com.altatro.eudic.R
import dict.auth.AuthPrefs
import java.util.ArrayList

class MenuFragment : BaseListFragment<MainMenu>() {

    /**
     * Login status seen by the last loadData; onResume compares it with AuthPrefs to detect a
     * login or logout made while the fragment was not resumed.
     */
    private var loginState = false

    override fun generateAdapter(): RecyclerView.Adapter<out RecyclerView.ViewHolder>? {
        val adapter =
            object : BaseQuickAdapter<MainMenu, BaseViewHolder>(R.layout.item_menu_layout, items) {
                override fun convert(holder: BaseViewHolder, item: MainMenu) {
                    holder.setImageResource(R.id.left_icon, item.icon)
                    // A non-empty titleText, such as the user name on a logged-in sign-in row,
                    // takes precedence over the string resource.
                    if (item.titleText.isNotEmpty()) {
                        holder.setText(R.id.title, item.titleText)
                    } else {
                        holder.setText(R.id.title, item.titleRes)
                    }
                    val summaryView = holder.getView<TextView>(R.id.summary)
                    // Rows with an empty summary hide the summary view entirely.
                    summaryView.visibility =
                        if( 0 == item.summary.length ) View.GONE else View.VISIBLE
                    summaryView.text = item.summary
                }
            }
        // Rows are matched by icon drawable, not position, so clicks stay correct when the
        // download row is absent; an icon matching no branch does nothing.
        adapter.setOnItemClickListener { adapter, view, position ->
            val icon = items[position].icon
            when {
                icon == R.drawable.icon_root_sign -> {
                    // Login is re-checked at click time, so the tap opens logout tips or the login
                    // QR code according to the current status.
                    if (AuthPrefs.isLoggedIn()) {
                        TipsActivity.start(
                            requireContext(),
                            TipsActivity.TYPE_LOGOUT
                        )
                    } else {
                        QRCodeActivity.start(requireContext(), QRCodeActivity.TYPE_LOGIN)
                    }
                }
                icon == R.drawable.icon_daily -> {
                    DailySentenceActivity.start(requireContext())
                }
                icon == R.drawable.icon_root_download -> {
                    DownloadOfflinePackageActivity.start(requireContext())
                }
            }
        }
        return adapter
    }

    override fun generateItemOffset(): Int = DeviceUtils.dp(activity, 4.0f).toInt()

    override fun loadData(refresh: Boolean) {
        val data = ArrayList<MainMenu>()
        if (AuthPrefs.isLoggedIn()) {
            loginState = true
            data.add(
                MainMenu(
                    R.drawable.icon_root_sign,
                    R.string.common_logout,
                    titleText = AuthPrefs.getUserName()
                )
            )
        } else {
            loginState = false
            data.add(MainMenu(R.drawable.icon_root_sign, R.string.common_login))
        }
        data.add(MainMenu(R.drawable.icon_daily, R.string.common_daily_name))
        // The offline package entry is only listed while isMainDbReady() is true.
        if( DictLookup.isMainDbReady() ) {
            data.add(MainMenu(R.drawable.icon_root_download,
                R.string.common_download_offline_package))
        }

        updateList(true, data, true)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        // Together the two branches reload only on a change, e.g. logged out at last load and
        // logged in now.
        if (AuthPrefs.isLoggedIn() && !loginState) {
            loadData(true)
        } else if (!AuthPrefs.isLoggedIn() && loginState) {
            loadData(true)
        }
    }

    private fun assertNotLogin(): Boolean {
        if( !AuthPrefs.isLoggedIn() ){
            // Returns true after opening the login tips page when nobody is logged in, so a caller
            // can stop; false means a user is logged in.
            TipsActivity.start(requireContext(), TipsActivity.TYPE_LOGIN)
            return true
        }
        return false
    }
}
