/*
 * Shows the appraisal-in-progress screen: it first fetches a default model, a prompt config and a
 * daily quota from the backend, retrying while the network is down, then starts the shared
 * AnalysisSession and renders its progress. AnalyzingScreen keeps only local UI state and reads
 * running, completed, error, stage, offline and startedAt from AnalysisSession and the live
 * per-model text from AnalysisLive. Completion calls onDone after a short pause, and any failure
 * shows a message with a button that leads to onFail. ScanOverlay draws the moving scan band over
 * the current image, LivePartialBlock renders one model's partial report, and isNetworkError
 * decides whether a fetch failure is retried or fatal.
 */
package com.alvoro.app.ui.analyzing

import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.alvoro.app.AppState
import com.alvoro.app.data.AiConfig
import com.alvoro.app.data.AiModelOption
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.BackendClient
import com.alvoro.app.data.Prefs
import com.alvoro.app.data.QuotaInfo
import com.alvoro.app.data.ai.AnalysisLive
import com.alvoro.app.data.ai.AnalysisSession
import com.alvoro.app.data.ai.LiveModelState
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.Gold
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray
import com.alvoro.app.util.ReportParser
import java.io.IOException
import kotlinx.coroutines.delay

/**
 * Drives one appraisal run: the first LaunchedEffect prepares and starts the session, the second
 * ticks the elapsed timer while it runs, and the third navigates away once it completes; the body
 * below only derives what to show from that state.
 */
@Composable
fun AnalyzingScreen(prefs: Prefs, onDone: () -> Unit, onFail: () -> Unit) {
    val ctx = LocalContext.current

    // Whole seconds since AnalysisSession.startedAt, written only by the timer effect; it drives
    // the countdown ring and the image rotation.
    var elapsedSec by remember { mutableIntStateOf(0) }
    // Text shown under the spinner before the session starts; the fetch loop replaces it with the
    // network-required notice while retrying.
    var fetchPhase by remember { mutableStateOf("正在智能预处理图片…") }
    // Set only for failures before the session starts (quota refused or bad config); it makes
    // fetchErrorMsg win over any session error.
    var fetchError by remember { mutableStateOf(false) }
    var fetchErrorMsg by remember { mutableStateOf("") }
    // True while the fetch loop is waiting for the network; together with AnalysisSession.offline
    // it shows the blocking dialog.
    var netDown by remember { mutableStateOf(false) }
    // Switches the body from the preparing spinner to the countdown view; it is set once the
    // session is started or found already active.
    var started by remember { mutableStateOf(false) }
    // Saveable, so the partial-results panel stays open or closed across configuration changes.
    var showDetails by rememberSaveable { mutableStateOf(false) }

    val deviceId: String = remember {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }

    // Swallows the back gesture while a session is running, so the user cannot leave mid-analysis;
    // back works again once it stops.
    BackHandler(enabled = AnalysisSession.running) { }

    // Keyed on Unit, so it runs once each time the screen enters composition.
    LaunchedEffect(Unit) {
        // If a session is already running, finished or failed, the screen is being shown again for
        // it, so the backend fetch is skipped and only the session state is displayed.
        if (AnalysisSession.running || AnalysisSession.completed || AnalysisSession.error != null) {
            started = true; return@LaunchedEffect
        }
        // Each value stays null until fetched; the loop below refetches only the missing ones, so
        // a network drop after the model was loaded does not request it again.
        var option: AiModelOption? = null
        var prompt: String? = null
        var enableWebSearch = true
        var quota: QuotaInfo? = null
        // Loops until all three are present; network errors retry after 2.5 s, while any other
        // outcome either fills a value or leaves the effect.
        while (option == null || prompt == null || quota == null) {
            try {
                if (option == null) { option = BackendClient.fetchDefaultModel() }
                if (prompt == null) {
                    val cfg = BackendClient.fetchConfig()
                    // A config without a string appraisal_prompt is a non-network failure and ends
                    // the run with the config error message.
                    prompt = cfg["appraisal_prompt"] as? String
                        ?: throw IllegalStateException("后台未配置提示词")
                    // Web search defaults to on when the key is missing or not a Boolean.
                    enableWebSearch = (cfg["enable_web_search"] as? Boolean) ?: true
                    (cfg["report_font_size"] as? String)?.let { fs ->
                        if (fs in setOf("small", "medium", "large", "super", "extra")) {
                            // Only the five listed size names are stored, so an unknown value
                            // leaves the user's current setting unchanged.
                            AppSettings.reportFontSize = fs
                        }
                    }
                }
                if (quota == null) {
                    // Asked for only once a prompt is in hand; a refused quota ends the run with
                    // the used/limit count in the message, e.g. 3/3.
                    val q = BackendClient.acquireQuota(deviceId)
                    if (!q.allowed) {
                        netDown = false; fetchError = true
                        fetchErrorMsg = "今日免费鉴定次数已用完（${q.used}/${q.limit}），请明天再来"
                        return@LaunchedEffect
                    }
                    quota = q
                }
                // Reached after a full pass without an exception; it hides the network dialog.
                netDown = false
            } catch (e: Exception) {
                // Any IOException anywhere in the cause chain counts as offline and keeps the loop
                // retrying; every other exception is final.
                if (isNetworkError(e)) {
                    netDown = true
                    fetchPhase = "必须联网使用，请连接网络，联网后自动继续鉴定…"
                    delay(2500)
                } else {
                    netDown = false; fetchError = true
                    fetchErrorMsg = "后台配置异常：${e.message ?: "请稍后重试"}"
                    return@LaunchedEffect
                }
            }
        }
        // Replaces any earlier model selection with exactly the fetched default before starting,
        // so the session runs one model.
        if (!fetchError && option != null && prompt != null && quota != null) {
            AppState.selectedModels.clear()
            AppState.selectedModels.add(option)
            // Started only after the quota was granted.
            AnalysisSession.start(ctx, prompt, enableWebSearch, AppSettings.imageEdge)
            started = true
        }
    }

    // Restarts whenever the session's start time or running flag changes; it polls every 200 ms so
    // the shown seconds change within 200 ms of the real clock.
    LaunchedEffect(AnalysisSession.startedAt, AnalysisSession.running) {
        while (AnalysisSession.running) {
            // Uses the monotonic elapsedRealtime clock to match startedAt; the clamp stops a
            // negative value if startedAt is ahead of the clock.
            elapsedSec = ((SystemClock.elapsedRealtime() - AnalysisSession.startedAt) / 1000).toInt().coerceAtLeast(0)
            delay(200)
        }
    }

    LaunchedEffect(AnalysisSession.completed) {
        // The 600 ms pause lets the finished state show briefly before onDone navigates away.
        if (AnalysisSession.completed) { delay(600); onDone() }
    }

    val running = AnalysisSession.running
    val completed = AnalysisSession.completed
    val sessionError = AnalysisSession.error
    // A pre-session fetch error takes precedence; otherwise the session's own error, if any, is
    // shown.
    val errMsg = if (fetchError) fetchErrorMsg else sessionError
    val failed = errMsg != null

    // The countdown has two segments. With INITIAL_ANALYSIS_SEC = 30 and DEEP_ANALYSIS_SEC = 60,
    // at 45 s phase2 is true, segElapsed = 15 and remaining = 45; at 20 s it is segment one with
    // 10 s remaining.
    val phase2 = elapsedSec >= AiConfig.INITIAL_ANALYSIS_SEC
    val totalSec = if (phase2) AiConfig.DEEP_ANALYSIS_SEC else AiConfig.INITIAL_ANALYSIS_SEC
    // Clamped so the ring and remaining never pass the segment's end, even when the run outlasts
    // both segments.
    val segElapsed = (if (phase2) elapsedSec - AiConfig.INITIAL_ANALYSIS_SEC else elapsedSec).coerceIn(0, totalSec)
    val remaining = totalSec - segElapsed

    // Scan animation runs while the session is running or still preparing
    val showScan = running || (!started && !fetchError)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(16.dp))
        Text(
            if (failed) "鉴定失败" else "AI 鉴宝中",
            fontSize = 22.sp, fontWeight = FontWeight.Bold, color = TextBlack
        )
        Spacer(Modifier.height(20.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(18.dp))
                .background(Color(0xFFF5F7FA))
        ) {
            val imgs = AppState.imageUris
            // Rotates through the chosen images every 3 seconds: with 4 images, at 7 s the index
            // is (7 / 3) % 4 = 2. An empty list is coerced to size 1, getOrNull returns null and
            // no image is loaded.
            AsyncImage(
                model = imgs.getOrNull((elapsedSec / 3) % imgs.size.coerceAtLeast(1)),
                contentDescription = "本次鉴定图片",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
            if (showScan) {
                ScanOverlay()
            }
        }

        Spacer(Modifier.height(20.dp))

        if (failed) {
            Text(errMsg ?: "鉴定失败", color = MaterialTheme.colorScheme.error,
                fontSize = 15.sp, textAlign = TextAlign.Center)
            // Extra detail is shown only for session failures; fetch failures have no session
            // detail.
            val sessionDetail = if (fetchError) null else AnalysisSession.detail
            if (sessionDetail != null) {
                Spacer(Modifier.height(10.dp))
                Text(sessionDetail, color = Color.Gray, fontSize = 12.sp, textAlign = TextAlign.Center)
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = { if (fetchError) onFail() else { AnalysisSession.clear(ctx); onFail() } },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = RoundedCornerShape(24.dp)
            ) { Text("正在退出…") }
        } else if (!started) {
            Spacer(Modifier.height(8.dp))
            CircularProgressIndicator(color = BrandBlue, modifier = Modifier.size(30.dp), strokeWidth = 3.dp)
            Spacer(Modifier.height(14.dp))
            Text(fetchPhase, color = Color(0xFF45546B), fontSize = 13.sp, textAlign = TextAlign.Center)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(contentAlignment = Alignment.Center, modifier = Modifier.size(72.dp)) {
                    CircularProgressIndicator(
                        progress = { segElapsed.toFloat() / totalSec },
                        color = BrandBlue, trackColor = Color(0xFFE8F1FF),
                        strokeWidth = 5.dp, modifier = Modifier.fillMaxSize()
                    )
                    Text("${remaining}s", fontSize = 21.sp, color = BrandBlue)
                }
                Spacer(Modifier.size(18.dp))
                val msg = if (phase2) "图片特征较复杂，进入深度比对，预计等待${totalSec}S"
                          else        "预计等待${totalSec}S"
                Text(msg, fontSize = 14.sp, color = TextBlack, lineHeight = 22.sp,
                    modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(16.dp))
            // Stage text comes straight from the session and changes as the run moves through its
            // steps.
            Text(AnalysisSession.stage, color = Color(0xFF45546B), fontSize = 13.sp, textAlign = TextAlign.Center)

            Spacer(Modifier.height(12.dp))

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { showDetails = !showDetails }
                    .padding(horizontal = 6.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("部分结论", fontWeight = FontWeight.Bold, fontSize = 13.sp, color = TextBlack)
                Spacer(Modifier.size(6.dp))
                Text(if (showDetails) "▾" else "▸", color = BrandBlue,
                    fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                Text(if (showDetails) "点击隐藏" else "点击查看实时结论", color = TextGray, fontSize = 11.sp)
            }

            if (showDetails) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFFFAFAFA), RoundedCornerShape(10.dp))
                        .border(1.dp, Color(0xFFEEEEEE), RoundedCornerShape(10.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp)
                        .heightIn(max = 250.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // One block per model tracked by AnalysisLive, updated as their partial text
                    // arrives.
                    AnalysisLive.models.forEach { m -> LivePartialBlock(m) }
                    Spacer(Modifier.height(4.dp))
                }
            }

            Spacer(Modifier.height(12.dp))
            Text("可切换到后台，鉴定将继续", color = Color.Gray, fontSize = 11.sp)
        }

        Spacer(Modifier.height(16.dp))
    }

    // Shown for a fetch-level outage or a session-reported offline state, but never over a failure
    // or completion; it cannot be dismissed and closes on its own once both flags clear.
    if ((netDown || AnalysisSession.offline) && !failed && !completed) {
        Dialog(
            onDismissRequest = { },
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White, RoundedCornerShape(20.dp))
                    .padding(horizontal = 22.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("网络已断开", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = TextBlack)
                Spacer(Modifier.height(14.dp))
                Text("必须联网使用，请连接网络，联网后自动继续鉴定…",
                    fontSize = 14.sp, color = Color(0xFF2A3550), lineHeight = 22.sp, textAlign = TextAlign.Center)
                Spacer(Modifier.height(20.dp))
                CircularProgressIndicator(modifier = Modifier.size(22.dp), color = BrandBlue, strokeWidth = 2.dp)
            }
        }
    }
}

/**
 * Draws a looping scan effect sized to its parent box: a soft gold band with a solid line at its
 * centre, sweeping from top to bottom.
 */
@Composable
private fun ScanOverlay() {
    val infinite = rememberInfiniteTransition(label = "scan")
    // Runs from 2% to 98% of the height in 2.2 s at constant speed, then jumps back to the top.
    val progress by infinite.animateFloat(
        initialValue = 0.02f,
        targetValue = 0.98f,
        animationSpec = infiniteRepeatable(
            animation = tween(2200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "scanline"
    )
    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width
        val h = size.height
        val y = h * progress
        val bandH = 90.dp.toPx()

        // The gradient spans 90 dp above and below the line; the top edge is clamped to 0 and the
        // height to the canvas height, so near the top the band is cut off rather than drawn above
        // the canvas.
        drawRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color.Transparent, Color(0x66FFC53D), Color(0x66FFC53D), Color.Transparent),
                startY = y - bandH,
                endY = y + bandH
            ),
            topLeft = Offset(0f, (y - bandH).coerceAtLeast(0f)),
            size = Size(w, (bandH * 2).coerceAtMost(h))
        )
        // A 5 dp line centred on the current y position.
        drawRect(
            color = Color(0xFFFFB300),
            topLeft = Offset(0f, y - 2.5f.dp.toPx()),
            size = Size(w, 5.dp.toPx())
        )
    }
}

/**
 * Shows one model's live status and its partial report, split into titled categories and shortened
 * to one preview line each.
 */
@Composable
private fun LivePartialBlock(st: LiveModelState) {
    Column(horizontalAlignment = Alignment.Start) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("AI 实时结论", fontWeight = FontWeight.Bold, fontSize = 12.sp, color = TextBlack,
                modifier = Modifier.weight(1f))
            Text(
                st.status, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                color = when (st.status) {
                    "分析中" -> BrandBlue
                    "思考中" -> Gold
                    "完成" -> Color(0xFF22A06B)
                    "失败" -> Color(0xFFD0642A)
                    else -> TextGray
                }
            )
        }
        if (st.text.isNotBlank()) {
            val text = st.text
            // Parsing is cached per text value, so it reruns only when new text arrives, not on
            // every recomposition.
            val cats = remember(text) { ReportParser.parse(text) }
            cats.forEach { cat ->
                Row(modifier = Modifier.padding(vertical = 1.dp), verticalAlignment = Alignment.Top) {
                    Text("【${cat.title}】", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = BrandBlue)
                    Spacer(Modifier.size(4.dp))
                    // Long categories are cut to their first 70 characters plus an ellipsis, e.g.
                    // a 120-character entry shows 70 and "…".
                    val short = if (cat.content.length > 70) cat.content.take(70) + "…" else cat.content
                    Text(short, fontSize = 11.sp, color = TextBlack, lineHeight = 16.sp,
                        modifier = Modifier.weight(1f))
                }
            }
        } else {
            Text("等待模型返回…", fontSize = 11.sp, color = TextGray)
        }
    }
}

/**
 * Walks the exception and all of its causes and reports true if any link is an IOException, so
 * network failures wrapped in other exceptions still count as being offline.
 */
internal fun isNetworkError(e: Throwable): Boolean {
    var t: Throwable? = e
    while (t != null) {
        if (t is IOException) return true
        t = t.cause
    }
    return false
}
