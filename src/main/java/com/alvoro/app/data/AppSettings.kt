/*
 * Stores image edge length and report font size in app-private preferences, and the setters reject
 * values outside their fixed sets. Any stored edge other than 1024 reads back as 2048. init must
 * run first, or the lateinit field throws.
 */
package com.alvoro.app.data

import android.content.Context
import android.content.SharedPreferences

/** 全局轻量设置 */
object AppSettings {
    private lateinit var sp: SharedPreferences
    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("alvoro_settings", Context.MODE_PRIVATE)
    }

    // 图片压缩边长：1024（稳）/ 2048（更清晰）
    var imageEdge: Int
        get() = if (sp.getInt("image_edge", 1024) != 1024) 2048 else 1024
        set(v) { require(v == 1024 || v == 2048); sp.edit().putInt("image_edge", v).apply() }

    // 报告字号总档：small / medium / large / super / extra
    var reportFontSize: String
        get() = sp.getString("report_font_size", "medium") ?: "medium"
        set(v) { require(v in setOf("small", "medium", "large", "super", "extra")); sp.edit().putString("report_font_size", v).apply() }
}
