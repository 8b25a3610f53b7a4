/*
 * Shows a fixed number of rows, set at construction, so a different count needs a new adapter.
 * Each bind reads its word from the native study sections through JniApi.
 */
package com.altatro.dict.ui.widget

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.dict.download.StudyListHelper
import com.altatro.dict.util.JniApi
import com.altatro.eudic.R

/**
 * The study list: count rows, each showing the word at its place in the loaded study sections.
 */
class StudyWordListAdapter(private val count: Int) : RecyclerView.Adapter<StudyWordListAdapter.WordHolder>() {

    interface ItemClickListener {
        fun onItemClick(position: Int)
    }

    private var listener: ItemClickListener? = null

    fun setOnItemClickListener(listener: ItemClickListener) {
        this.listener = listener
    }

    class WordHolder(val title: TextView) : RecyclerView.ViewHolder(title)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = WordHolder(
        LayoutInflater.from(parent.context).inflate(R.layout.layout_dic_list_item, parent, false) as TextView
    )

    override fun onBindViewHolder(holder: WordHolder, position: Int) {
        /**
         * The word is fetched from the native list on every bind and is not cached, with 0 and the
         * row position as arguments.
         */
        holder.title.text = JniApi.CusSectionsListWordAtPos(StudyListHelper.getSectionsPtr(), 0, position)
        /**
         * adapterPosition is read at click time, not when the row is bound, so the listener gets
         * the row's current place. RecyclerView gives -1 while that place is unknown.
         */
        holder.itemView.setOnClickListener { listener?.onItemClick(holder.adapterPosition) }
    }

    override fun getItemCount() = count
}
