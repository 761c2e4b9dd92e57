/*
 * Five text-size presets, each setting title, body and line-height sp plus star size. from matches
 * names case-insensitively and otherwise falls back to MEDIUM.
 */
package com.alvoro.app.ui.components

// 报告字号档位
enum class ReportTextSize(val label: String, val titleSp: Int, val bodySp: Int, val lineSp: Int, val starSize: Int) {
    SMALL("小", 13, 12, 19, 14),
    MEDIUM("中", 15, 14, 22, 17),
    LARGE("大", 17, 16, 25, 20),
    SUPER("超大", 19, 18, 28, 24),
    EXTRA("特大", 22, 20, 32, 28);

    companion object {
        fun from(key: String) = entries.find { it.name.equals(key, true) } ?: MEDIUM
    }
}
