/*
 * Shows the analysis reports held in AppState on a results screen, where the user can step between
 * reports, open the uploaded photos full screen, share the current report or go back via onAgain.
 * ReportScreen reads the reports, image URIs and report id from AppState and the text size from
 * AppSettings. Its saved index picks which report is drawn, and a non-null photoIndex opens
 * PhotoViewerDialog on top of the screen. The dialog pages through the same image list and clears
 * photoIndex through its onClose callback, which removes it on the next composition.
 */
package com.alvoro.app.ui.report

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.alvoro.app.AppState
import com.alvoro.app.R
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.ai.ReportSource
import com.alvoro.app.ui.components.CategoryCard
import com.alvoro.app.ui.components.ReportTextSize
import com.alvoro.app.ui.theme.BgGray
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.BrandBlueLight
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray
import com.alvoro.app.util.ReportShareComposer

@Composable
fun ReportScreen(onAgain: () -> Unit) {
    val context = LocalContext.current
    val reports = AppState.reports
    // An empty list shows a placeholder and returns early, so the indexing below never runs on an
    // empty list.
    if (reports.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("暂无报告", color = TextGray)
        }
        return
    }
    // rememberSaveable keeps the selected report across configuration changes, but nothing resets
    // it if the report list shrinks, so the next line clamps it.
    var index by rememberSaveable { mutableIntStateOf(0) }
    // Clamping keeps a stale index in range: index 3 with 2 reports shows reports[1]. The range
    // 0..size-1 is valid because the empty case has already returned.
    val report = reports[index.coerceIn(0, reports.size - 1)]
    // This is recomputed only when the report changes. It takes the trimmed content of the first
    // category with the fixed title. Blank content, or content starting with the fixed
    // unrecognised prefix, falls back to the default label; anything else is cut to 20 characters.
    val itemName = remember(report) {
        report.categories.firstOrNull { it.title == "名称" }?.content?.trim().orEmpty()
            .takeIf { it.isNotBlank() && !it.startsWith("无法识别") }?.take(20) ?: "待鉴定物品"
    }
    // The id stored in AppState is reused. If none exists, one is built from the prefix and the
    // current milliseconds and written back during composition, so later recompositions show the
    // same id.
    val reportId = AppState.reportId ?: ("YQ_" + System.currentTimeMillis()).also { AppState.reportId = it }
    val size = ReportTextSize.from(AppSettings.reportFontSize)
    // Null means the viewer is closed; a number is the position of the image the viewer opens on.
    var photoIndex by rememberSaveable { mutableStateOf<Int?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("鉴宝报告", Modifier.weight(1f), color = TextBlack, fontSize = 19.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            // The arrows and counter appear only when there is more than one report.
            if (reports.size > 1) {
                // Going back wraps around: at index 0 with 3 reports, (0 - 1 + 3) % 3 = 2, the
                // last report. Adding size keeps the left side non-negative, since Kotlin's %
                // takes the sign of the dividend.
                IconButton(onClick = { index = (index - 1 + reports.size) % reports.size }, Modifier.size(30.dp)) {
                    Icon(Icons.Outlined.ChevronLeft, null, tint = TextBlack)
                }
                Text("${index + 1}/${reports.size}", color = TextBlack, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Going forward wraps too: at index 2 with 3 reports, (2 + 1) % 3 = 0.
                IconButton(onClick = { index = (index + 1) % reports.size }, Modifier.size(30.dp)) {
                    Icon(Icons.Outlined.ChevronRight, null, tint = TextBlack)
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // getOrNull(0) gives a null model when there are no images, instead of throwing.
            AsyncImage(
                AppState.imageUris.getOrNull(0), "物品图片",
                Modifier.size(58.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(itemName, color = TextBlack, fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(3.dp))
                Text("鉴宝编号：$reportId", color = TextGray, fontSize = 11.sp)
            }
            // The green badge appears only for ReportSource.REAL; every other source gets the
            // orange one.
            if (report.source == ReportSource.REAL) {
                Box(Modifier.background(Color(0xFFE8F6EE), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text("AI 接口", color = Color(0xFF22A06B), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                Box(Modifier.background(Color(0xFFFFF3E0), RoundedCornerShape(8.dp)).padding(horizontal = 8.dp, vertical = 3.dp)) {
                    Text("本地模拟", color = Color(0xFFF29900), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        // This line is shown only when the report carries a fallbackReason.
        report.fallbackReason?.let { Text(it, Modifier.padding(horizontal = 16.dp, vertical = 2.dp), color = Color(0xFFD0642A), fontSize = 11.sp, lineHeight = 15.sp) }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Only the first three URIs get thumbnails. A thumbnail's position i is also its
            // position in the full list, so the viewer opens on the same image.
            AppState.imageUris.take(3).forEachIndexed { i, uri ->
                AsyncImage(
                    uri, "查看原图",
                    Modifier.size(70.dp).clip(RoundedCornerShape(10.dp)).border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(10.dp)).clickable { photoIndex = i },
                    contentScale = ContentScale.Crop
                )
            }
            Column(Modifier.padding(start = 4.dp)) {
                Text("上传图片", color = TextGray, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                Text("点击可看大图", color = TextGray, fontSize = 9.sp)
            }
        }
        Box(Modifier.fillMaxWidth().background(BgGray).padding(horizontal = 16.dp, vertical = 6.dp)) {
            Text(stringResource(R.string.disclaimer_short), color = TextGray, fontSize = 10.sp)
        }
        // weight(1f) gives this box whatever height the fixed rows leave, so only the category
        // list scrolls and the buttons stay pinned at the bottom.
        Box(Modifier.weight(1f)) {
            // Faint watermark behind the report content
            Image(
                painterResource(R.mipmap.ic_launcher), null, Modifier.align(Alignment.Center).fillMaxWidth(0.88f),
                contentScale = ContentScale.Fit, alpha = 0.055f
            )
            // It is declared after the Image in the same Box, so the cards draw on top of the
            // faint watermark.
            LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), contentPadding = PaddingValues(bottom = 8.dp)) {
                items(report.categories) { category ->
                    CategoryCard(category, size)
                }
                item { Spacer(Modifier.height(4.dp)) }
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp).navigationBarsPadding(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Sharing sends only the report currently on screen, not every report in the list.
            Button(
                onClick = { ReportShareComposer.share(context, report) },
                Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandBlueLight)
            ) { Text("分享") }
            Button(
                onClick = onAgain,
                Modifier.weight(1f).height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
            ) { Text("再来一次") }
        }
    }

    // The viewer gets the full image list, so paging can reach images beyond the three thumbnails;
    // onClose sets photoIndex back to null, which removes the dialog.
    photoIndex?.let { pi -> PhotoViewerDialog(AppState.imageUris, pi, "查看原图") { photoIndex = null } }
}

/**
 * Shows a full-screen, black-backed pager over the images, starting at initialIndex, with a title
 * and a page counter at the top and a close hint at the bottom.
 */
@Composable
private fun PhotoViewerDialog(images: List<Uri>, initialIndex: Int, title: String = "查看大图", onClose: () -> Unit) {
    // It returns before building the dialog because coerceIn(0, -1) below would throw on an empty
    // list.
    if (images.isEmpty()) return
    // Turning off the platform default width lets the dialog fill the screen, and
    // decorFitsSystemWindows = false lets it draw behind the system bars.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        // A tap on the backdrop or on any image closes the viewer, while horizontal swipes still
        // go to the pager.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { onClose() }) {
            // initialPage is clamped into range and used only when the pager state is first
            // created. pageCount is a lambda, so the pager reads images.size when it needs the
            // count.
            val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, images.size - 1), pageCount = { images.size })
            HorizontalPager(pagerState) { page ->
                AsyncImage(model = images[page], contentDescription = null, modifier = Modifier.fillMaxSize().clickable { onClose() }, contentScale = ContentScale.Fit)
            }
            Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 48.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // currentPage changes as the user swipes, so the counter follows the visible
                // image, for example 2/3 on the second page.
                Text("${pagerState.currentPage + 1}/${images.size}", color = Color(0xCCFFFFFF), fontSize = 13.sp)
            }
            // navigationBarsPadding keeps the hint above the navigation bar, because the dialog
            // draws edge to edge.
            Text("点击任意处返回", Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 20.dp), color = Color(0x88FFFFFF), fontSize = 11.sp)
        }
    }
}
