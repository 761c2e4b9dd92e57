package com.alvoro.app.ui.report

import com.alvoro.app.data.ai.ReportCategory

// Maps a list index to the key of the item at that index.
private class ItemKey(
    private val key: (ReportCategory) -> Any,
    private val items: List<ReportCategory>,
) : (Int) -> Any {
    /**
     * index must be within items, and each key must be unique, as lazy lists require.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
