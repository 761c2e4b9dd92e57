package com.alvoro.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.alvoro.app.data.AppSettings
import com.alvoro.app.data.ai.AnalysisSession

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before anything else because AppSettings keeps a lateinit preferences handle that
        // throws if read before init.
        AppSettings.init(applicationContext)
        AnalysisSession.restore(applicationContext)   // 恢复分析会话
        // 浅色状态栏（深色图标）
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        setContent { AlvoroApp() }
    }
}
