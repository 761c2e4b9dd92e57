/*
 * Holds fixed composable slot lambdas for the report screen: a disclaimer list item, two white
 * button labels and a pair of arrow icons for stepping between models. Because they are vals on an
 * object, each lambda is created once and the same instance is reused on every recomposition.
 */
package com.alvoro.app.ui.report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvoro.app.R
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray

internal object ReportScreenLambdas {
    /**
     * A lazy-list item that shows the full disclaimer string resource. Its LazyItemScope receiver
     * is not used.
     */
    val disclaimerItem:
        @Composable
        LazyItemScope.() -> Unit =
        @Composable {
            // 10sp text with a 15sp line height gives 1.5x line spacing for the long disclaimer.
            Text(
                stringResource(R.string.disclaimer_full),
                modifier =
                    Modifier.padding(vertical = 10.dp),
                color = TextGray,
                fontSize = 10.sp,
                lineHeight = 15.sp,
            )
        }

    /**
     * A RowScope label, so it fits a button's content slot.
     */
    val shareLabel:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // This text is hard-coded rather than read from string resources, unlike the
            // disclaimer.
            Text(
                "分享报告",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }

    /**
     * A plain no-receiver slot, unlike the RowScope labels, as an icon slot expects.
     */
    val nextModelIcon:
        @Composable
        () -> Unit =
        @Composable {
            // The auto-mirrored arrow flips in right-to-left layouts. The string is the icon's
            // content description.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowRight,
                "下一个模型",
                tint = TextBlack,
            )
        }

    val againLabel:
        @Composable
        RowScope.() -> Unit =
        @Composable {
            // Every style argument matches shareLabel; only the text differs.
            Text(
                "再次鉴定",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
        }

    /**
     * In right-to-left layouts this arrow is also auto-mirrored, so it points right there.
     */
    val previousModelIcon:
        @Composable
        () -> Unit =
        @Composable {
            // Mirror of nextModelIcon, with the arrow pointing the other way.
            Icon(
                Icons.AutoMirrored.Filled.KeyboardArrowLeft,
                "上一个模型",
                tint = TextBlack,
            )
        }
}
