/*
 * Holds Compose UI pieces for the analyzing screen as lambdas stored in one object, so each is
 * built once and reused rather than rebuilt on every recomposition. One is a bold retry label for
 * a button's row. The other is a white, rounded, raised card that shows a "network required"
 * column. The card lambda passes the column lambda as its content slot.
 */
@file:Suppress("unused")

package com.alvoro.app.ui.analyzing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray

/**
 * Every property is internal, so only code in the same module can use these lambdas.
 */
object ComposableSingletonsAnalyzingScreen {
  // Label of the retry button
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "返回重试",
      fontWeight = FontWeight.Bold
    )
  }

  // Content of the "network required" card
  internal val networkRequiredContent: @Composable ColumnScope.() -> Unit = {
    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
      modifier = Modifier.padding(horizontal = 28.dp, vertical = 30.dp),
    ) {
      // A null contentDescription makes accessibility services skip the icon; the title below
      // carries its meaning.
      Icon(
        imageVector = Icons.Filled.WifiOff,
        contentDescription = null,
        modifier = Modifier.size(44.dp),
        tint = BrandBlue,
      )
      // The column uses Arrangement.Top with no spacing, so these spacers set every vertical gap:
      // 16, 10, 20 and 10 dp.
      Spacer(modifier = Modifier.height(16.dp))
      Text(
        text = "必须联网使用",
        color = TextBlack,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
      )
      Spacer(modifier = Modifier.height(10.dp))
      // The embedded newline splits the message into two sentences, and TextAlign.Center centers
      // each line.
      Text(
        text = "鉴定服务需要网络连接。\n请恢复手机网络，联网后自动继续鉴定。",
        color = TextGray,
        fontSize = 14.sp,
        lineHeight = 22.sp,
        textAlign = TextAlign.Center,
      )
      Spacer(modifier = Modifier.height(20.dp))
      // No progress value is passed, so the spinner animates without end; this lambda checks
      // nothing about connectivity itself.
      CircularProgressIndicator(
        modifier = Modifier.size(30.dp),
        color = BrandBlue,
        strokeWidth = 3.dp,
      )
      Spacer(modifier = Modifier.height(10.dp))
      // The trailing ellipsis is a single character, not three dots.
      Text(
        text = "正在等待网络恢复…",
        color = TextGray,
        fontSize = 12.sp,
      )
    }
  }

  /**
   * networkRequiredContent is declared above this one because object properties initialize top to
   * bottom. Declared below, it would still be null when this lambda is built.
   */
  internal val networkRequiredCard: @Composable () -> Unit = {
    Card(
      shape = RoundedCornerShape(20.dp),
      colors = CardDefaults.cardColors(containerColor = Color.White),
      elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
      content = networkRequiredContent,
    )
  }
}
