/*
 * Shows a list of peer UUID strings in a RecyclerView. submit replaces the whole list and redraws
 * every row. Each row shows a shortened UUID as the title and the full UUID as the subtitle, and a
 * tap passes the full UUID to onClick.
 */
package com.ralvirix.app.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvirix.app.R

/**
 * Trims, then keeps the first 6 and last 4 characters around an ellipsis. For example,
 * "123e4567-e89b-12d3-a456-426614174000" becomes "123e45…4000". Strings of 11 characters or fewer
 * are returned whole, since shortening would not make them shorter.
 */
private fun shortUuid(uuid: String, head: Int = 6, tail: Int = 4): String {
    val u = uuid.trim()
    if (u.length <= head + tail + 1) return u
    return u.take(head) + "…" + u.takeLast(tail)
}

class DialogsAdapter(
    private val onClick: (peerUuid: String) -> Unit
) : RecyclerView.Adapter<DialogsAdapter.VH>() {

    private val items = mutableListOf<String>() // peerUuid

    @SuppressLint("NotifyDataSetChanged")
    fun submit(list: List<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_dialog, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val peerUuid = items[position]
        holder.title.text = shortUuid(peerUuid)
        holder.subtitle.text = peerUuid
        // The listener is set again on every bind because holders are recycled across positions.
        holder.itemView.setOnClickListener { onClick(peerUuid) }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val title: TextView = v.findViewById(R.id.tvTitle)
        val subtitle: TextView = v.findViewById(R.id.tvSubtitle)
    }
}
