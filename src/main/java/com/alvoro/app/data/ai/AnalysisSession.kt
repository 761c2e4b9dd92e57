/*
 * Keeps at most one appraisal run and exposes it as Compose state, written from the main
 * dispatcher. start snapshots AppState's models and photos into a request. launch resets the
 * state, persists it as running and runs the work under one overall timeout. Inside,
 * runUntilOnline compresses the photos once, then calls AiEngine again after each network failure.
 * The outcome goes to AppState.reports and is persisted again. On a cold start, restore reads that
 * record and either shows the outcome or reruns the request; clear cancels the run and wipes the
 * record.
 */
package com.alvoro.app.data.ai

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alvoro.app.AppState
import com.alvoro.app.data.AiConfig
import com.alvoro.app.data.AiModelOption
import com.alvoro.app.data.AiProviderType
import com.alvoro.app.data.Prefs
import com.alvoro.app.ui.analyzing.isNetworkError
import com.alvoro.app.util.ImageCompressor
import com.alvoro.app.util.ReportParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject

/**
 * 一次鉴定会话：在界面之外运行（可切换到后台，鉴定将继续），状态为 Compose state，
 * 并存入 SharedPreferences，冷启动后由 [restore] 恢复。
 */
object AnalysisSession {
    var running by mutableStateOf(false)
        private set
    var completed by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var detail by mutableStateOf<String?>(null)
        private set
    var stage by mutableStateOf("")
        private set
    /**
     * elapsedRealtime is monotonic, so wall-clock changes do not skew it; launch sets it again
     * when restore reruns a request, and it stays 0 for a restored completed or failed session.
     */
    var startedAt by mutableLongStateOf(0L)
        private set
    var offline by mutableStateOf(false)
        private set

    /**
     * Non-null whenever a session exists in memory; save does nothing without it, and restore
     * returns early when it is set.
     */
    private var request: AnalysisRequest? = null
    private var job: Job? = null
    /**
     * SupervisorJob keeps the scope usable after a failed run, and the main dispatcher keeps state
     * writes on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** Analyses AppState's photos with AppState's models. */
    fun start(context: Context, prompt: String, search: Boolean, edge: Int) {
        // toList copies both lists, so later edits to AppState do not change the running request.
        val req = AnalysisRequest(AppState.selectedModels.toList(), AppState.imageUris.toList(), prompt, search, edge)
        launch(context.applicationContext, req)
    }

    private fun launch(ctx: Context, req: AnalysisRequest) {
        // A cancelled previous job rethrows in its CancellationException branch, so it never
        // reaches the final save and cannot overwrite this run's state.
        job?.cancel()
        request = req
        running = true; completed = false; error = null; detail = null; offline = false
        stage = "正在压缩图片…"
        startedAt = SystemClock.elapsedRealtime()
        // The session is persisted as running before any work starts, so if the process dies
        // mid-run, restore starts it again.
        save(ctx)
        job = scope.launch {
            try {
                // The timeout covers compression, every model call and the offline retry delays.
                val reports = withTimeout(AiConfig.TASK_TIMEOUT_MS) { runUntilOnline(ctx, req) }
                AppState.reports.clear()
                AppState.reports.addAll(reports)
                completed = true
            } catch (e: TimeoutCancellationException) {
                error = "鉴定超时，请返回重试"
                // Integer division: 180000 ms reads as 180 秒.
                detail = "超过 ${AiConfig.TASK_TIMEOUT_MS / 1000} 秒未完成"
            } catch (e: CancellationException) {
                // Rethrown so that a cancel from clear or from a new launch records no error and
                // skips the save.
                throw e
            } catch (e: Exception) {
                error = "AI 鉴定未完成，请返回重试"
                detail = e.message ?: e.toString()
            }
            // Reached after success or after an error; save then writes either completed with
            // reports or failed with the message.
            offline = false
            running = false
            save(ctx)
        }
    }

    /** A network failure (IOException in the chain) waits and tries again until it gets through. */
    private suspend fun runUntilOnline(ctx: Context, req: AnalysisRequest): List<AppraisalReport> {
        val images = withContext(Dispatchers.IO) {
            // Compression runs once per run; images for which toBase64Jpeg returns null are
            // dropped, so the model may receive fewer images than were selected.
            req.images.mapNotNull { ImageCompressor.toBase64Jpeg(ctx, it, req.edge) }
        }
        while (true) {
            try {
                // A fresh AiEngine and Prefs are built for each attempt; onStage feeds the stage
                // text during the run.
                return AiEngine(Prefs(ctx)).run(req.models, images, req.prompt, req.search, onStage = { stage = it })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any error other than a network error leaves the loop and becomes the failure
                // recorded by launch.
                if (!isNetworkError(e)) throw e
                offline = true
                stage = "网络已断开，联网后自动继续鉴定…"
                // delay is cancellable, so the task timeout can end the wait.
                delay(2500)
            }
        }
    }

    /** Stops and forgets the session. */
    fun clear(context: Context) {
        job?.cancel()
        job = null
        request = null
        running = false; completed = false; error = null; detail = null; offline = false
        stage = ""
        // Clears the whole alvoro_session preferences file and leaves AppState as it is.
        prefs(context).edit().clear().apply()
    }

    /**
     * After a cold start: a finished session brings back its reports, a failed one its error, and
     * one that the process died in is started again from what was saved.
     */
    fun restore(context: Context) {
        // A session already in memory, whether running or restored, is not replaced.
        if (request != null) return
        val ctx = context.applicationContext
        // A missing record, an unparsable one, or one without a request ends restore with nothing
        // changed.
        val saved = prefs(ctx).getString(KEY, null) ?: return
        val json = runCatching { JSONObject(saved) }.getOrNull() ?: return
        val req = json.optJSONObject("request")?.let(::requestFrom) ?: return
        // Puts the saved photos and models back, so screens show the same selection as before.
        AppState.imageUris.clear(); AppState.imageUris.addAll(req.images)
        AppState.selectedModels.clear(); AppState.selectedModels.addAll(req.models)
        // "running", or any other value, reruns the saved request from compression.
        when (json.optString("state")) {
            "completed" -> {
                val reports = json.optJSONArray("reports") ?: JSONArray()
                AppState.reports.clear()
                // Categories are parsed again from rawText, because reportJson does not store
                // them.
                for (i in 0 until reports.length()) AppState.reports.add(reportFrom(reports.getJSONObject(i)))
                request = req
                completed = true
            }
            "failed" -> {
                request = req
                error = json.optString("error")
                // save's put with a null detail drops the key, so optString returns "" and ifEmpty
                // turns it back into null.
                detail = json.optString("detail").ifEmpty { null }
            }
            else -> launch(ctx, req)
        }
    }

    private fun save(ctx: Context) {
        val req = request ?: return
        val json = JSONObject()
            .put("state", if (completed) "completed" else if (error != null) "failed" else "running")
            .put("request", requestJson(req))
            .put("error", error)
            .put("detail", detail)
        // Reports are stored only for a completed session.
        if (completed) json.put("reports", JSONArray(AppState.reports.map(::reportJson)))
        prefs(ctx).edit().putString(KEY, json.toString()).apply()
    }

    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("alvoro_session", Context.MODE_PRIVATE)

    private const val KEY = "session"

    private fun requestJson(req: AnalysisRequest) = JSONObject()
        .put("models", JSONArray(req.models.map {
            // Every field needed to rebuild the model option is stored, apiKey included.
            JSONObject().put("type", it.type.name).put("displayName", it.displayName).put("vendor", it.vendor)
                .put("apiModelId", it.apiModelId).put("endpoint", it.endpoint).put("apiKey", it.apiKey)
        }))
        .put("images", JSONArray(req.images.map { it.toString() }))
        .put("prompt", req.prompt)
        .put("search", req.search)
        .put("edge", req.edge)

    private fun requestFrom(json: JSONObject): AnalysisRequest {
        val models = json.getJSONArray("models")
        val images = json.getJSONArray("images")
        return AnalysisRequest(
            models = (0 until models.length()).map { i ->
                val m = models.getJSONObject(i)
                // The arguments are positional, so their order must follow AiModelOption's
                // constructor parameters.
                AiModelOption(
                    AiProviderType.valueOf(m.getString("type")), m.getString("displayName"), m.getString("vendor"),
                    m.getString("apiModelId"), m.getString("endpoint"), m.getString("apiKey"),
                )
            },
            images = (0 until images.length()).map { Uri.parse(images.getString(it)) },
            prompt = json.getString("prompt"),
            search = json.getBoolean("search"),
            edge = json.getInt("edge"),
        )
    }

    private fun reportJson(r: AppraisalReport) = JSONObject()
        .put("type", r.modelType.name)
        .put("label", r.modelLabel)
        .put("rawText", r.rawText)
        .put("source", r.source.name)
        .put("fallbackReason", r.fallbackReason)

    private fun reportFrom(json: JSONObject): AppraisalReport {
        val raw = json.getString("rawText")
        return AppraisalReport(
            modelType = AiProviderType.valueOf(json.getString("type")),
            modelLabel = json.getString("label"),
            categories = ReportParser.parse(raw),
            rawText = raw,
            source = ReportSource.valueOf(json.getString("source")),
            fallbackReason = if (json.isNull("fallbackReason")) null else json.getString("fallbackReason"),
        )
    }
}
