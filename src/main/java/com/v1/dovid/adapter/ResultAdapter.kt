/*
 * RecyclerView adapter whose data lives in MainActivity, which supplies the item count, binds each
 * row and handles clicks. Each row is a Result holder that implements ResultRow, so the activity
 * fills a row through setLink without touching its views. A tap passes the row's adapter position
 * to goDownload.
 */
package com.v1.dovid.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.v1.dovid.MainActivity
import com.v1.dovid.R

class ResultAdapter(private val act: MainActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Set from the parent in onCreateViewHolder, so it has no value until the first holder is
     * created.
     */
    private lateinit var context: Context

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        val view = LayoutInflater.from(context).inflate(R.layout.item_result, parent, false)
        // The click listener is attached once per holder, not on each bind; the type argument is
        // ignored.
        return Result(view).listen { pos, type ->
            act.goDownload(pos)
        }
    }

    override fun getItemCount(): Int {
        return act.getResultSize()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is Result) {
            act.rowAtPosition(holder, position)
        }
    }

    inner class Result(view: View) : RecyclerView.ViewHolder(view), ResultRow {
        private val title: TextView = view.findViewById(R.id.tvTitle)

        override fun setLink(text: String) {
            title.text = text
        }

        fun listen(event: (position: Int, type: Int) -> Unit): Result {
            // adapterPosition is read when the click happens, so it matches the row's current
            // position, not its position when the listener was attached.
            itemView.setOnClickListener { event.invoke(adapterPosition, itemViewType) }
            return this
        }
    }
}
