/*
 * Shows stored chat events in a RecyclerView, where submit replaces the whole list. Each bound row
 * gets a UTC timestamp header and a body decoded from the JSON payload according to the event's
 * kind. When the event has a saved file path, the row also shows a path label and a button that
 * hands the path to onOpenFile.
 */
package com.ralvirix.app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralvirix.app.R
import com.ralvirix.app.db.ChatEvent
import com.google.gson.JsonParser

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class ChatEventsAdapter(
    private val context: Context,
    private val onOpenFile: (path: String) -> Unit
) : RecyclerView.Adapter<ChatEventsAdapter.VH>() {

    private val items = ArrayList<ChatEvent>()

    /**
     * Copies the given list into items and redraws every row, so calling it again with the same
     * list still triggers a full refresh.
     */
    fun submit(newItems: List<ChatEvent>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_event, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val ev = items[position]

        val ts = formatEventTime(ev.tsMs) // 显示事件自带 UTC+0
        // A null status becomes an empty string, and trim removes the trailing space that would
        // otherwise be left.
        holder.meta.text = "$ts | ${ev.direction} ${ev.kind} ${ev.status ?: ""}".trim()

        // Each extractor returns null for blank or unparsable payloads, so the raw payload is
        // shown instead, or an empty string if that is null too.
        val body = when (ev.kind) {
            "FILEMETA" -> extractFileMetaLine(ev.payloadText) ?: ev.payloadText ?: ""
            "FILEEND" -> extractFileEndLine(ev.payloadText) ?: ev.payloadText ?: ""
            "TEXT" -> extractText(ev.payloadText) ?: ev.payloadText ?: ""
            else -> ev.payloadText ?: ""
        }
        holder.body.text = body

        val path = ev.payloadFilePath
        if (path.isNullOrBlank()) {
            holder.filePath.visibility = View.GONE
            holder.btnOpen.visibility = View.GONE
        } else {
            holder.filePath.visibility = View.VISIBLE
            holder.btnOpen.visibility = View.VISIBLE
            holder.filePath.text = "Saved: $path"
            // The listener is set again on every bind, because a recycled holder would otherwise
            // keep the previous row's path.
            holder.btnOpen.setOnClickListener { onOpenFile(path) }
        }
    }

    private fun extractText(jsonRaw: String?): String? {
        if (jsonRaw.isNullOrBlank()) return null
        return try {
            val obj = JsonParser.parseString(jsonRaw).asJsonObject
            obj.get("textUtf8")?.asString
        } catch (_: Exception) {
            null
        }
    }

    private fun extractFileMetaLine(jsonRaw: String?): String? {
        if (jsonRaw.isNullOrBlank()) return null
        return try {
            val obj = JsonParser.parseString(jsonRaw).asJsonObject
            // Absent fields get defaults, so {"fileName":"a.txt"} renders as "File: a.txt
            // (application/octet-stream, 0 bytes)".
            val name = obj.get("fileName")?.asString ?: "file"
            val size = obj.get("fileSizeBytes")?.asLong ?: 0L
            val mime = obj.get("mimeType")?.asString ?: "application/octet-stream"
            "File: $name ($mime, $size bytes)"
        } catch (_: Exception) {
            null
        }
    }

    private fun extractFileEndLine(jsonRaw: String?): String? {
        if (jsonRaw.isNullOrBlank()) return null
        return try {
            val obj = JsonParser.parseString(jsonRaw).asJsonObject
            val sha = obj.get("fileSha256Hex")?.asString ?: ""
            // A missing or blank hash still produces a line, just without the sha256 part.
            if (sha.isBlank()) "File complete" else "File complete, sha256=$sha"
        } catch (_: Exception) {
            null
        }
    }

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val meta: TextView = v.findViewById(R.id.evMeta)
        val body: TextView = v.findViewById(R.id.evBody)
        val filePath: TextView = v.findViewById(R.id.evPath)
        val btnOpen: Button = v.findViewById(R.id.btnOpenFile)
    }

    private fun formatEventTime(tsMs: Long?): String {
        // Null and zero both count as "no time" and show the dash placeholder.
        if (tsMs == null || tsMs == 0L) return "---- -- -- --:--:--"

        return try {
            val date = Date(tsMs)
            // A new formatter is made on each call and pinned to UTC and Locale.US, so the output
            // ignores the device's time zone; for example, 1000 shows as 1970-01-01 00:00:01
            // (UTC+0).
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            sdf.format(date) + " (UTC+0)"
        } catch (_: Exception) {
            "---- -- -- --:--:--"
        }
    }

}
