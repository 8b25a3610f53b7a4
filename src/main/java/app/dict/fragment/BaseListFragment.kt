package app.dict.fragment

import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.wear.widget.WearableLinearLayoutManager
import androidx.wear.widget.WearableRecyclerView

/**
 * A page that is one list of items: the subclass makes the adapter over items, and loads the
 * data, which it hands to updateList.
 */
abstract class BaseListFragment<T> : Fragment() {

    val items = ArrayList<T>()

    private var adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>? = null

    abstract fun generateAdapter(): RecyclerView.Adapter<out RecyclerView.ViewHolder>?

    /**
     * The space between rows, in pixels.
     */
    open fun generateItemOffset(): Int = 0

    abstract fun loadData(refresh: Boolean)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WearableRecyclerView(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view as RecyclerView
        val offset = generateItemOffset()
        list.layoutManager = WearableLinearLayoutManager(view.context)
        list.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                outRect.bottom = offset
            }
        })
        adapter = generateAdapter()
        list.adapter = adapter
        loadData(false)
    }

    /**
     * Replaces the items (refresh) or adds to them, and redraws the list. more tells whether
     * another page of data could follow.
     */
    fun updateList(refresh: Boolean, data: List<T>, more: Boolean) {
        if (refresh) {
            items.clear()
        }
        items.addAll(data)
        adapter?.notifyDataSetChanged()
    }
}
