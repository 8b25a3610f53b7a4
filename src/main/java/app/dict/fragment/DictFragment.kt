/*
 * Shows a word list on a wearable recycler view that follows the search box. An empty box lists
 * history entries from JniApi, while typed text goes to DictLookup.searchWord and each result
 * callback replaces the list. Every change builds a new DicListAdapter, and tapping a row opens
 * ExplainActivity with that row as a DBIndex extra.
 */
package app.dict.fragment

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.wear.widget.WearableLinearLayoutManager
import androidx.wear.widget.WearableRecyclerView
import app.dict.download.DictLookup
import com.altatro.dict.DBIndex
import com.altatro.dict.activity.ExplainActivity
import com.altatro.dict.ui.widget.DicListAdapter
import com.altatro.dict.ui.widget.ListViewItem
import com.altatro.dict.util.JniApi
import com.altatro.eudic.R
import java.util.ArrayList

class DictFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dict, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The layout manager is set before any adapter is attached, so both history and search
        // results use it.
        requireView().findViewById<WearableRecyclerView>(R.id.dicList).layoutManager =
            WearableLinearLayoutManager(activity)

        val tbSearch = requireView().findViewById<TextView>(R.id.tbSearch)
        tbSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // Runs after every edit and reads the text back from the view; clearing the box brings
            // back the history list instead of searching an empty keyword.
            override fun afterTextChanged(s: Editable?) {
                val kw = requireView().findViewById<EditText>(R.id.tbSearch).text.toString()
                if (TextUtils.isEmpty(kw)) {
                    showHistoryWordList()
                } else {
                    DictLookup.searchWord(kw, null,
                        1,
                        object : DictLookup.SearchCallback {
                            override fun onSearchResult(
                                success: Boolean,
                                key: String,
                                items: ArrayList<ListViewItem>,
                                source: Int
                            ) {
                                // Each callback installs a fresh adapter, so the list shows
                                // whichever result set was delivered last.
                                initWordListAdapter(items)
                            }

                            override fun onSearchDone() {

                            }
                        }
                    )
                }
            }
        })
        // Fills the list on first display, before anything is typed.
        showHistoryWordList()
    }

    private fun showHistoryWordList() {
        // The list is handed to getHistoryList and then shown as is, so its rows come from that
        // call.
        val array = ArrayList<ListViewItem>(50)
        JniApi.getHistoryList(JniApi.ptr_Customize(), JniApi.ptr_DicLib(), array)
        initWordListAdapter(array)
    }

    private fun initWordListAdapter(keywordList: ArrayList<ListViewItem>){
        val adapter = DicListAdapter(R.layout.layout_dic_list_item, keywordList)

        // set click listener
        adapter.setOnItemClickListener { _, _, position ->
            val index = keywordList[position] as DBIndex
            val intent = Intent(activity, ExplainActivity::class.java)
                .putExtra(DBIndex.IntentExtraName, index)
            startActivity(intent)
        }
        requireView().findViewById<WearableRecyclerView>(R.id.dicList).adapter = adapter
    }
}
