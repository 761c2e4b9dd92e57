/*
 * Chooses an app-store route for updating and renders the update-related dialogs. parseStoreConfig
 * turns a JSON object of brand entries into a lowercase-keyed map. resolveStore matches that map
 * against the device's manufacturer and brand, using aliases and a substring fallback, and yields
 * a route whose name and URI callers can pass on. openUpdateUri launches a view intent for a URI
 * and reports success as a Boolean. UpdateDialog and VersionCheckDialog hold no state of their
 * own; they render from their parameters and hand every action back through callbacks.
 */
package com.alvoro.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.alvoro.app.data.VersionInfo
import com.alvoro.app.ui.theme.BrandBlue
import com.alvoro.app.ui.theme.TextBlack
import com.alvoro.app.ui.theme.TextGray
import org.json.JSONObject

// ── 商店元数据 ────────────────

/**
 * 将 storeConfig JSON 字符串解析为 brand -> StoreRoute 映射。
 * 容错：解析失败 / 空字符串返回空 Map（整体降级为官网下载）。
 */
fun parseStoreConfig(json: String): Map<String, StoreRoute> {
    // The map is filled one entry at a time, so a parse exception partway through still returns
    // the entries added before it. Keys are lowercased to match the lowercase candidates in
    // resolveStore, so "Xiaomi" is stored as "xiaomi". If two keys differ only in case, the one
    // iterated last overwrites the other.
    val out = mutableMapOf<String, StoreRoute>()
    if (json.isBlank()) return out
    try {
        val root = JSONObject(json)
        val keys = root.keys()
        while (keys.hasNext()) {
            val brand = keys.next()
            // optJSONObject returns null when the value is not an object, so such brands are
            // skipped; entries with a blank uri are also dropped, although a blank name is kept.
            val obj = root.optJSONObject(brand) ?: continue
            val uri = obj.optString("uri", "")
            val name = obj.optString("name", "")
            if (uri.isNotBlank()) {
                out[brand.lowercase()] = StoreRoute(name = name, uri = uri)
            }
        }
    } catch (_: Exception) {
        // 解析失败 → 返回已解析部分，降级为官网下载
    }
    return out
}

// ── 设备品牌匹配（Build.MANUFACTURER + Build.BRAND，含别名）──────────

/** 品牌别名：子品牌映射到对应商店键 */
private val ALIASES = mapOf(
    "redmi" to "xiaomi",
    "honor" to "huawei",
    "oneplus" to "oppo",
    "realme" to "oppo",
    "iqoo" to "vivo",
)

/**
 * 根据当前设备 Build.MANUFACTURER（首选）和 Build.BRAND（兜底）匹配商店路由。
 * 无匹配或 map 为空时返回 null，整体降级为官网下载安装包。
 */
fun resolveStore(stores: Map<String, StoreRoute>): StoreRoute? {
    if (stores.isEmpty()) return null
    val manu = Build.MANUFACTURER.lowercase().trim()
    val brand = Build.BRAND.lowercase().trim()
    // Candidates are tried in this order: manufacturer, brand, alias of manufacturer, alias of
    // brand. Missing aliases become empty strings and are filtered out. For manufacturer "Xiaomi"
    // and brand "Redmi", the list is ["xiaomi", "redmi", "xiaomi"]; the duplicate is harmless.
    val candidates = listOf(
        manu,
        brand,
        ALIASES[manu].orEmpty(),
        ALIASES[brand].orEmpty(),
    ).filter { it.isNotBlank() }
    // For each candidate, the exact lookup runs first, then the first store key found inside the
    // candidate, in the map's iteration order. A substring hit on an earlier candidate therefore
    // wins over an exact hit on a later one. For example, candidate "oppo-cn" matches a store key
    // "oppo".
    for (key in candidates) {
        stores[key]?.let { return it }
        // 子串兜底：候选名中包含商店键时也算匹配
        stores.entries.firstOrNull { key.contains(it.key) }?.let { return it.value }
    }
    return null
}

// ── 打开商店 / 浏览器 ────────────────────────────────────────

/**
 * 通过 URI 打开应用市场（market://）或浏览器（https://...）。
 * 返回 true 表示已成功调用 startActivity，false 表示降级（当前进程继续）。
 */
fun openUpdateUri(context: Context, uri: String): Boolean = try {
    // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context. Any exception, such as
    // no app handling the URI, is caught and turned into false.
    context.startActivity(
        Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    true
} catch (_: Exception) {
    false
}

// ── 操作弹窗 ─────────────────────────────────────────────────

@Composable
fun UpdateDialog(
    info: VersionInfo,
    storeName: String?,
    force: Boolean,
    checking: Boolean,
    error: String?,
    onUpdate: () -> Unit,
    onRetry: () -> Unit,
    onExit: () -> Unit,
    onDismiss: () -> Unit,
) {
    // When force is true, back press, outside taps and onDismissRequest all do nothing. The dialog
    // then stays until the caller stops showing it.
    Dialog(
        onDismissRequest = { if (!force) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = !force, dismissOnClickOutside = !force)
    ) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 24.dp, vertical = 26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (force) "需要更新至 v${info.versionName}" else "发现新版本 v${info.versionName}",
                    color = TextBlack,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(12.dp))
                // Falls back from updateNote to changelog to a fixed message, each step taken only
                // when the previous text is blank.
                Text(
                    text = info.updateNote.ifBlank { info.changelog.ifBlank { "新版本已发布，建议尽快更新。" } },
                    color = TextGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp,
                )
                // 更新渠道一行说明 — 仅展示商店名，不透传 URI
                Spacer(Modifier.height(10.dp))
                // A null storeName shows the official-site download label instead of a store name.
                Text(
                    text = "更新渠道：${storeName ?: "官网下载安装包"}",
                    color = TextGray,
                    fontSize = 12.sp,
                )
                if (force) {
                    Spacer(Modifier.height(8.dp))
                    Text("当前版本需要更新后才能继续使用。", color = TextGray, fontSize = 12.sp)
                }
                if (checking) {
                    Spacer(Modifier.height(8.dp))
                    Text("正在重新检查更新…", color = BrandBlue, fontSize = 12.sp)
                }
                // The error text is shown in red whenever it is non-null, independent of checking.
                error?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = Color(0xFFB3261E), fontSize = 13.sp, textAlign = TextAlign.Center)
                }
                Spacer(Modifier.height(18.dp))
                // The update button stays enabled even while checking is true.
                Button(
                    onClick = onUpdate,
                    modifier = Modifier.fillMaxWidth().height(46.dp),
                    shape = RoundedCornerShape(23.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                ) {
                    Text("立即更新", color = Color.White, fontWeight = FontWeight.Bold)
                }
                // Disabled while checking, so a new check cannot be requested until the caller
                // clears the flag.
                TextButton(onClick = onRetry, enabled = !checking) {
                    Text("重新检查", color = if (checking) TextGray else BrandBlue, fontSize = 13.sp)
                }
                // Force mode shows the exit button and non-force mode shows the later button, so
                // exactly one of the two appears.
                if (force) {
                    TextButton(onClick = onExit) {
                        Text("退出应用", color = TextGray, fontSize = 13.sp)
                    }
                }
                if (!force) {
                    Spacer(Modifier.height(4.dp))
                    TextButton(onClick = onDismiss) {
                        Text("稍后更新", color = TextGray, fontSize = 13.sp)
                    }
                }
            }
        }
    }
}

/**
 * Renders a blocking version-check dialog: both dismiss paths are disabled and onDismissRequest is
 * empty. The user can leave it only through retry or exit, or when the caller stops showing it.
 */
@Composable
fun VersionCheckDialog(
    checking: Boolean,
    error: String?,
    onRetry: () -> Unit,
    onExit: () -> Unit,
) {
    Dialog(
        onDismissRequest = {},
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false
        )
    ) {
        Card(
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(26.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = if (checking) "正在检查版本" else "暂时无法检查版本",
                    color = TextBlack,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(16.dp))
                // The spinner appears only while checking; the spacers around it stay in both
                // states.
                if (checking) {
                    CircularProgressIndicator(color = BrandBlue)
                }
                Spacer(Modifier.height(12.dp))
                // While checking, a fixed waiting message is shown. Otherwise the caller's error
                // is shown, or a network hint when error is null.
                Text(
                    text = if (checking) "请稍候，正在确认当前版本可以使用。"
                            else (error ?: "请检查网络后重试。"),
                    color = TextGray,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
                // Retry is offered only once a check is not in progress.
                if (!checking) {
                    Spacer(Modifier.height(18.dp))
                    Button(
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = BrandBlue),
                    ) {
                        Text("重试", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                }
                // Exit is available in both states, so the user is never stuck behind this dialog.
                TextButton(onClick = onExit) {
                    Text("退出应用", color = TextGray, fontSize = 13.sp)
                }
            }
        }
    }
}
