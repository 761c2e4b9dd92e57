/*
 * Renders one report category as a titled block for report screens, with a thin divider
 * underneath. All font sizes, line heights and star sizes come from the chosen ReportTextSize. The
 * category titled "稀有度" is laid out differently: its stars and remaining text sit beside the title
 * on one row. Every other title is followed by its content as a separate paragraph. StarRating
 * draws the star row for that special case.
 */
package com.alvoro.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvoro.app.data.ai.ReportCategory
import com.alvoro.app.ui.theme.TextBlack

@Composable
fun StarRating(rating: Int, starSize: Int = 14) {
    Row(verticalAlignment = Alignment.Top) {
        // There are always five stars. Star i is gold when i < rating, so a rating of 3 fills
        // indices 0 to 2. Any rating above 5 fills all five, and any rating of 0 or below fills
        // none.
        for (i in 0 until 5) {
            Icon(Icons.Default.Star, contentDescription = null,
                modifier = Modifier.size(starSize.dp),
                tint = Color(if (i < rating) 0xFFF7B500 else 0xFFE0E0E0))
        }
    }
}

@Composable
fun CategoryCard(
    category: ReportCategory,
    size: ReportTextSize = ReportTextSize.SMALL
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Title row
        if (category.title == "稀有度") {
            // The "稀有度" category replaces the usual title-then-paragraph layout with a single row
            // of title, stars and detail text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "【${category.title}】",
                    fontSize = size.titleSp.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextBlack,
                    letterSpacing = 0.5.sp
                )
                Spacer(Modifier.width(8.dp))
                // Only filled ★ characters are counted, clamped to 0..5. For example, "★★★☆☆ 常见"
                // gives 3.
                val stars = category.content.count { it == '★' }.coerceIn(0, 5)
                StarRating(rating = stars, starSize = size.starSize)
                Spacer(Modifier.width(8.dp))
                // Both star glyphs are removed, leaving only the text: "★★★☆☆ 常见" becomes "常见". If
                // the content is all stars, nothing remains and the Text is skipped.
                val detail = category.content.filter { it != '★' && it != '☆' }.trim()
                if (detail.isNotEmpty()) {
                    // weight(1f) gives the detail the remaining row width so it wraps instead of
                    // overflowing.
                    Text(text = detail, fontSize = size.bodySp.sp, color = TextBlack,
                        lineHeight = size.lineSp.sp, modifier = Modifier.weight(1f))
                }
            }
        } else {
            Text(
                text = "【${category.title}】",
                fontSize = size.titleSp.sp,
                fontWeight = FontWeight.Bold,
                color = TextBlack,
                letterSpacing = 0.5.sp
            )
            Spacer(Modifier.height(2.dp))
        }
        // Content paragraph (skip for 稀有度 — already shown inline)
        if (category.title != "稀有度") {
            // The "稀有度" content was already shown inline above, so this paragraph is skipped for
            // that title.
            Text(
                text = category.content,
                fontSize = size.bodySp.sp,
                color = TextBlack,
                lineHeight = size.lineSp.sp,
            )
        }
        // Thin divider
        HorizontalDivider(thickness = 0.5.dp, color = Color(0xFFEEEEEE))
    }
}
