/*
 * Draws one pager page: the image at the page index, loaded asynchronously by Coil and centered in
 * a full-size box.
 */
package com.alvoro.app.ui.report

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

// One page of the photo viewer's pager; tapping the image closes the viewer.
private class PhotoViewerPage(
    private val images: List<Uri>,
    private val onClose: () -> Unit,
) : @Composable
((PagerScope, Int) -> Unit) {
    // The page number is used directly as an index into images, so a page count larger than
    // images.size would throw.
    @Composable
    override operator fun invoke(
        scope: PagerScope,
        page: Int,
    ) {
        Box(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The image fills the whole page, so a tap anywhere on it closes the viewer, including
            // letterboxed margins. Fit keeps the whole photo visible. The null content description
            // leaves it unlabeled for accessibility services.
            AsyncImage(
                images[page],
                null,
                Modifier.fillMaxSize().clickable(onClick = onClose),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
