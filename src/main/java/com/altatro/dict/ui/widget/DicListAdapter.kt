/*
 * Binds each ListViewItem's title into the view with id title in the given row layout. The item's
 * other fields are not shown.
 */
package com.altatro.dict.ui.widget

import com.altatro.eudic.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder

/**
 * The search page's word list: one title per row.
 */
class DicListAdapter(layoutResId: Int, data: MutableList<ListViewItem>) :
    BaseQuickAdapter<ListViewItem, BaseViewHolder>(layoutResId, data) {

    override fun convert(holder: BaseViewHolder, item: ListViewItem) {
        holder.setText(R.id.title, item.title)
    }
}
