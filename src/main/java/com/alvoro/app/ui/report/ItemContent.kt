/*
 * Renders the report category card at a given lazy-list index, using the shared text size. The
 * class implements the composable (LazyItemScope, Int) item function type, so an instance can be
 * passed wherever a lazy list expects an item lambda.
 */
package com.alvoro.app.ui.report

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alvoro.app.data.ai.ReportCategory
import com.alvoro.app.ui.components.CategoryCard
import com.alvoro.app.ui.components.ReportTextSize

private class ItemContent(
    private val items: List<ReportCategory>,
    private val textSize: ReportTextSize,
) : @Composable
((LazyItemScope, Int) -> Unit) {
    @Composable
    override operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index goes straight into items, so an index outside the list throws. The scope
        // argument is never used.
        CategoryCard(items[index], textSize)
    }
}
