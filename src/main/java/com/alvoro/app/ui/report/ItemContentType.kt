package com.alvoro.app.ui.report

import com.alvoro.app.data.ai.ReportCategory

// Maps a list index to the content type of the item at that index.
private class ItemContentType(
    private val contentType: (ReportCategory) -> Any?,
    private val items: List<ReportCategory>,
) : (Int) -> Any? {
    /**
     * Throws if index is outside items, so the list's item count must equal items.size.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
