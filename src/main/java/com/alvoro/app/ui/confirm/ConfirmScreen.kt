/*
 * Shows the photos in AppState.imageUris, with their count, before an analysis starts. Back and
 * start only call the caller's callbacks, so navigation and starting the run happen elsewhere.
 */
package com.alvoro.app.ui.confirm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.alvoro.app.AppState
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray

/** 分析前确认页：查看所选图片，返回重拍或开始分析。 */
@Composable
fun ConfirmScreen(onBack: () -> Unit, onStart: () -> Unit) {
    // safeDrawingPadding keeps the content clear of the status bar, the navigation bar and display
    // cutouts.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
    ) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon content comes from ComposableSingletonsConfirmScreen.
            IconButton(onClick = onBack, content = ComposableSingletonsConfirmScreen.backIcon)
            Text("确认图片", color = TextBlack, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "共 ${AppState.imageUris.size} 张，确认无误后开始分析",
            Modifier.padding(horizontal = 20.dp),
            color = TextGray,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(12.dp))
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Every photo gets weight 1f in a single non-scrolling row, so all photos share the
            // width equally. With three photos, each takes a third of the width left after two 10
            // dp gaps, and aspectRatio(1f) makes it square; more photos give smaller squares.
            AppState.imageUris.forEach { uri ->
                AsyncImage(
                    uri, "已选图片",
                    Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0xFFE0E0E0), RoundedCornerShape(10.dp)),
                    contentScale = ContentScale.Crop
                )
            }
        }
        // The weighted spacer takes the leftover height, pinning the start button to the bottom.
        Spacer(Modifier.weight(1f))
        Button(
            onClick = onStart,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp).height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
        ) { Text("开始分析") }
    }
}
