/*
 * Starts the app and routes among onboarding, home, scan, confirm, analyzing and report screens.
 * onCreate loads settings and any saved analysis session before setting content, so the start
 * route chosen in AlvoroApp sees that restored state. Starting a new scan and finishing a report
 * both clear AnalysisSession and AppState, and the whole nav graph sits inside UpdateGate.
 */
package com.alvoro.app

import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.BackendClient
import com.alvoro.app.data.Prefs
import com.alvoro.app.data.ai.AnalysisSession
import com.alvoro.app.ui.analyzing.AnalyzingScreen
import com.alvoro.app.ui.confirm.ConfirmScreen
import com.alvoro.app.ui.home.HomeScreen
import com.alvoro.app.ui.onboarding.OnboardingScreen
import com.alvoro.app.ui.report.ReportScreen
import com.alvoro.app.ui.scan.ScanScreen
import com.alvoro.app.ui.theme.AlvoroTheme
import com.alvoro.app.ui.update.UpdateGate

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before anything reads AppSettings, because its preferences field is set only by
        // init.
        AppSettings.init(applicationContext)
        AnalysisSession.restore(applicationContext)   // 恢复分析会话
        // 浅色状态栏（深色图标）
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent { AlvoroTheme { AlvoroApp() } }
    }
}

@Composable
fun AlvoroApp() {
    val context = LocalContext.current
    // Remembered so one Prefs instance survives recomposition; the same instance is passed to the
    // analyzing screen.
    val prefs = remember { Prefs(context) }
    val nav = rememberNavController()

    // 渠道统计上报（失败忽略）
    LaunchedEffect(Unit) {
        try {
            // A null ANDROID_ID is sent as an empty string, and any exception from the lookup or
            // the report is swallowed.
            val aid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            BackendClient.reportChannelStats(aid)
        } catch (e: Exception) {
        }
    }

    // 冷启动若上次分析还在进行/有失败/已完成待看 → 直接恢复到 报告/分析中界面
    val initial = remember { when {
        // Chosen once. A running or failed session starts at analyzing, and a completed one starts
        // at report. For example, a session that is completed but has an error still goes to
        // analyzing, because that branch is checked first.
        AnalysisSession.running || AnalysisSession.error != null -> "analyzing"   // 出错时也进 analyzing
        AnalysisSession.completed -> "report"
        else -> if (prefs.onboarded) "home" else "onboarding"
    } }
    // 应用内更新弹窗，包在各流程之上
    UpdateGate {
    NavHost(navController = nav, startDestination = initial) {
        composable("onboarding") {
            OnboardingScreen {
                prefs.onboarded = true
                // Removing onboarding inclusively means back from home cannot return to it.
                nav.navigate("home") { popUpTo("onboarding") { inclusive = true } }
            }
        }
        composable("home") {
            HomeScreen {
                // 开始新扫描：清掉旧分析/报告
                AnalysisSession.clear(context)
                AppState.reset()
                nav.navigate("scan")
            }
        }
        composable("scan") {
            ScanScreen(
                onBack = { nav.popBackStack() },
                onFinish = { nav.navigate("confirm") },   // → 确认页
            )
        }
        composable("confirm") {   // 分析前确认页
            ConfirmScreen(
                onBack = { nav.popBackStack() },
                onStart = {   // 「开始分析」→ 进分析中等待页
                    nav.navigate("analyzing")
                },
            )
        }
        composable("analyzing") {
            // onDone pops everything above home, so scan, confirm and analyzing are replaced by
            // report.
            AnalyzingScreen(
                prefs = prefs,
                onDone = {
                    nav.navigate("report") { popUpTo("home") }
                },
                onFail = {
                    // 回确认页；返回栈里没有确认页则回首页并清空返回栈
                    if (!nav.popBackStack("confirm", false)) nav.navigate("home") { popUpTo(0) }
                },
            )
        }
        composable("report") {
            ReportScreen {
                // 报告「完成」→ 回首页，清掉本次分析
                AnalysisSession.clear(context)
                AppState.reset()
                // Popping home inclusively before navigating to home leaves a single home entry
                // rather than stacking a new one.
                nav.navigate("home") { popUpTo("home") { inclusive = true } }
            }
        }
    }
    }   // 收 UpdateGate
}
