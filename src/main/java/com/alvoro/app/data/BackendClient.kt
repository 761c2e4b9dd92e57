/*
 * Wraps each backend endpoint in a suspend function that goes through request. request opens one
 * HttpURLConnection on the IO dispatcher, sends a GET or a JSON POST, and returns the parsed JSON
 * object. The public functions only map fields: lenient opt getters for version info and the
 * default model, and strict getters for the quota, so a missing quota field throws JSONException.
 * No state is kept between calls, and the base URL is read again on every request, so changing the
 * system property takes effect on the next call.
 */
package com.alvoro.app.data

import com.alvoro.app.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 后台接口：版本检查、应用配置、默认模型、每日配额与渠道统计。
 * A refused connection stays an IOException (callers treat it as network loss); an error status
 * throws IllegalStateException with the server's message.
 */
object BackendClient {

    /**
     * Used when the alvoro.backend.url property is unset; baseUrl trims any trailing slashes, so
     * paths that start with "/" never produce a double slash.
     */
    const val BACKEND_URL = "https://YOUR_BACKEND_HOST/api"

    /** The system property alvoro.backend.url points runs and tests at another backend. */
    private val baseUrl: String
        get() = (System.getProperty("alvoro.backend.url") ?: BACKEND_URL).trimEnd('/')

    suspend fun fetchVersion(): VersionInfo {
        val json = request("/version?versionCode=${BuildConfig.VERSION_CODE}&channel=${BuildConfig.CHANNEL}")
        return VersionInfo(
            latest = json.optBoolean("latest"),
            versionCode = json.optString("versionCode"),
            versionName = json.optString("versionName"),
            changelog = json.optString("changelog"),
            downloadUrl = json.optString("downloadUrl"),
            forceUpdate = json.optBoolean("forceUpdate"),
            updateMode = json.optString("updateMode"),
            minVersionCode = json.optString("minVersionCode"),
            updateNote = json.optString("updateNote"),
        )
    }

    suspend fun fetchConfig(): Map<String, Any?> {
        val json = request("/config")
        // JSONObject.NULL becomes Kotlin null, while nested objects and arrays stay as JSONObject
        // and JSONArray values.
        return json.keys().asSequence().associateWith { key -> json.get(key).takeIf { it != JSONObject.NULL } }
    }

    /** The backend names the model type and its key; endpoint and model id override the catalog's. */
    suspend fun fetchDefaultModel(): AiModelOption {
        val json = request("/default-model")
        // trim and uppercase make " abc " look up ABC; a name with no matching constant throws
        // IllegalArgumentException from valueOf.
        val type = AiProviderType.valueOf(json.getString("type").trim().uppercase())
        // first throws NoSuchElementException when the catalog has no entry of that type.
        val entry = ModelCatalog.all.first { it.type == type }
        return entry.copy(
            apiKey = json.optString("key"),
            endpoint = json.optString("endpoint").ifBlank { entry.endpoint },
            apiModelId = json.optString("model").ifBlank { entry.apiModelId },
        )
    }

    /** Counts one use for this device today. */
    suspend fun acquireQuota(deviceId: String): QuotaInfo {
        // Passing a body makes this a POST; getBoolean and getInt throw JSONException when the
        // response lacks allowed, used or limit.
        val json = request("/quota", JSONObject().put("deviceId", deviceId))
        return QuotaInfo(json.getBoolean("allowed"), json.getInt("used"), json.getInt("limit"))
    }

    suspend fun reportChannelStats(androidId: String) {
        request(
            "/channel-stats",
            JSONObject()
                .put("channel", BuildConfig.CHANNEL)
                .put("versionCode", BuildConfig.VERSION_CODE)
                .put("versionName", BuildConfig.VERSION_NAME)
                .put("androidId", androidId),
        )
    }

    /** GET, or POST when a body is given; answers the response's JSON object. */
    private suspend fun request(path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        // A new connection is opened per call, and disconnect in finally releases it on success
        // and on every throw.
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            // Seconds are converted to the int milliseconds HttpURLConnection takes, so 15 becomes
            // 15000.
            conn.connectTimeout = TimeUnit.SECONDS.toMillis(AiConfig.CONNECT_TIMEOUT_SEC).toInt()
            conn.readTimeout = TimeUnit.SECONDS.toMillis(AiConfig.READ_TIMEOUT_SEC).toInt()
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes UTF-8, which matches the charset declared in the
                // header.
                conn.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // responseCode sends the request and waits for the reply; a refused or dropped
            // connection throws IOException here, before any status check.
            val code = conn.responseCode
            // errorStream can be null, and orEmpty turns that into "".
            val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (code !in 200..299) {
                // Parsing "" or a non-JSON body throws inside runCatching, so a 503 with no usable
                // error field becomes "HTTP 503".
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IllegalStateException(message?.takeIf { it.isNotBlank() } ?: "HTTP $code")
            }
            // A 2xx body that is not a JSON object throws JSONException to the caller.
            JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }
}
