/*
 * Shows the home page: a faint line drawing fills the background, and the scan image, two caption
 * lines and a short disclaimer sit in a centred column on top. All the drawing is scaled from the
 * canvas size. Only a tap on the scan image calls back to the caller. The screen has no state of
 * its own.
 */
package com.alvoro.app.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvoro.app.R
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray

@Composable
fun HomeScreen(onScan: () -> Unit) {
    // The Canvas comes before the Column inside this Box, so the drawing stays behind the content.
    // safeDrawingPadding keeps both layers clear of the system bars and cutouts.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
    ) {
        // Every position and size is a fraction of the canvas size, so the drawing scales with the
        // screen. On a 400 px wide canvas, the first arc starts at x = -120 px.
        Canvas(Modifier.fillMaxSize()) {
            val lineColor = Color(0xFFDCE9F5)
            // The stroke width is converted from dp to pixels, so lines look equally thin at any
            // density.
            val lineWidth = 1.5.dp.toPx()
            // Faint decorative arcs and clouds drawn behind the content; offsets are top-left corners.
            drawArc(lineColor, 200f, 120f, false, Offset(-size.width * 0.30f, size.height * 0.16f), Size(size.width * 0.80f, size.height * 0.22f), style = Stroke(width = lineWidth))
            drawArc(lineColor, 190f, 110f, false, Offset(size.width * 0.52f, size.height * 0.26f), Size(size.width * 0.75f, size.height * 0.20f), style = Stroke(width = lineWidth))
            drawArc(lineColor, 200f, 100f, false, Offset(-size.width * 0.40f, size.height * 0.72f), Size(size.width * 0.85f, size.height * 0.22f), style = Stroke(width = lineWidth))
            // Draws one cloud from three overlapping upper arcs and a flat base line, with (cx,
            // cy) as the first arc's top-left corner. It spans about 1.8 × scale wide, so scale 40
            // px gives a cloud about 72 px wide.
            fun cloud(cx: Float, cy: Float, scale: Float) {
                drawArc(lineColor, 180f, 170f, false, Offset(cx, cy), Size(0.9f * scale, 0.6f * scale), style = Stroke(width = lineWidth))
                // This arc is raised by 0.22 × scale to form the cloud's peak.
                drawArc(lineColor, 180f, 170f, false, Offset(cx + 0.5f * scale, cy - 0.22f * scale), Size(0.8f * scale, 0.55f * scale), style = Stroke(width = lineWidth))
                drawArc(lineColor, 190f, 160f, false, Offset(cx + 1.0f * scale, cy), Size(0.8f * scale, 0.5f * scale), style = Stroke(width = lineWidth))
                // The base sits at cy + 0.4 × scale, just below the first arc's centre line at cy
                // + 0.3 × scale, so it closes the cloud's bottom.
                drawLine(lineColor, Offset(cx + 0.05f * scale, cy + 0.4f * scale), Offset(cx + 1.6f * scale, cy + 0.4f * scale), strokeWidth = lineWidth, cap = StrokeCap.Round)
            }
            // Each cloud's scale comes only from the width, so tall or short screens move the
            // clouds but do not stretch them.
            cloud(size.width * 0.06f, size.height * 0.10f, size.width * 0.10f)
            cloud(size.width * 0.82f, size.height * 0.06f, size.width * 0.09f)
            cloud(size.width * 0.78f, size.height * 0.86f, size.width * 0.11f)
            cloud(size.width * 0.08f, size.height * 0.62f, size.width * 0.08f)
        }

        Column(
            Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // This weight and the 0.62 below split the free vertical space, so about 40% sits
            // above the scan block and 60% below it.
            Spacer(Modifier.weight(0.42f))
            // The whole 232 dp square is tappable, including any empty margin left by
            // ContentScale.Fit.
            Box(
                Modifier.size(232.dp).clickable(onClick = onScan),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(R.drawable.ic_home_scan),
                    contentDescription = "开始扫描",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
            Spacer(Modifier.height(34.dp))
            Text(
                "智能AI鉴宝，一键识别珍藏",
                color = TextBlack,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "请将物件完整置于镜头框中",
                color = TextGray,
                fontSize = 13.sp,
                letterSpacing = 1.sp
            )
            Spacer(Modifier.weight(0.62f))
            // A 120 × 1 dp grey box acts as a short divider above the disclaimer.
            Box(Modifier.size(120.dp, 1.dp).background(Color(0xFFE4E4E4)))
            Spacer(Modifier.height(12.dp))
            // The disclaimer comes from string resources and is padded 24 dp on each side, so
            // wrapped lines stay away from the screen edges.
            Text(
                stringResource(R.string.disclaimer_short),
                modifier = Modifier.padding(horizontal = 24.dp),
                color = TextGray,
                fontSize = 11.sp,
                lineHeight = 16.sp
            )
            // This spacer keeps the disclaimer 24 dp above the bottom inset.
            Spacer(Modifier.height(24.dp))
        }
    }
}
