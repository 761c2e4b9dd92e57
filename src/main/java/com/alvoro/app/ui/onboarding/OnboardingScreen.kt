/*
 * Steps through the pages in PAGES with a single button and keeps the index in saveable state. The
 * button advances on every page except the last, where it calls onDone instead.
 */
package com.alvoro.app.ui.onboarding

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvoro.app.R
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray

/**
 * Each Triple holds a drawable, a title string and a subtitle string; the page count and the
 * indicator follow the list's size, so adding a Triple adds a page.
 */
private val PAGES = listOf(
    Triple(R.drawable.onboarding_a, R.string.onboarding_title_1, R.string.onboarding_sub_1),
    Triple(R.drawable.onboarding_b, R.string.onboarding_title_2, R.string.onboarding_sub_2),
    Triple(R.drawable.onboarding_c, R.string.onboarding_title_3, R.string.onboarding_sub_3),
)

/** 首次启动引导：三页，按钮翻页，最后一页完成。 */
@Composable
fun OnboardingScreen(onDone: () -> Unit) {
    // rememberSaveable keeps the current page across rotation and activity recreation.
    var page by rememberSaveable { mutableIntStateOf(0) }
    val (image, title, sub) = PAGES[page]
    // With three pages, last is true only at index 2.
    val last = page == PAGES.size - 1
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            .padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The 0.4 and 0.6 weights split the leftover height 40/60, which places the content above
        // center.
        Spacer(Modifier.weight(0.4f))
        // A null description makes screen readers skip the picture; the title and subtitle carry
        // the text.
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.size(220.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(36.dp))
        Text(stringResource(title), color = TextBlack, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(sub), color = TextGray, fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // Shows the 1-based position, so index 1 reads 2/3.
        Text("${page + 1}/${PAGES.size}", color = TextGray, fontSize = 12.sp)
        Spacer(Modifier.weight(0.6f))
        // page++ runs only when the page is not the last, so the index never passes PAGES.size -
        // 1.
        Button(
            onClick = { if (last) onDone() else page++ },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = BrandBlue)
        ) { Text(if (last) "开始使用" else "下一步") }
        Spacer(Modifier.height(32.dp))
    }
}
