/*
 * Keeps the forced-update policy as one JSON string in a private SharedPreferences file. write
 * stores selected VersionInfo fields, or removes the entry for null, and commits synchronously.
 * read parses that string back into a VersionInfo that is always marked as forced, and returns
 * null when the entry is missing or parsing throws.
 */
package com.alvoro.app.ui.update

import android.content.Context
import android.content.SharedPreferences

import com.alvoro.app.data.VersionInfo

import org.json.JSONException
import org.json.JSONObject

class SharedPreferencesUpdateCache(
    context: Context, ) : ForcedUpdateCache {
    private val preferences: SharedPreferences = context.getSharedPreferences("alvoro_update_xiaomi", Context.MODE_PRIVATE)

    override fun read(): VersionInfo? = runCatching {
        val value = preferences.getString("forced_policy", null) ?: return null
        val json = JSONObject(value)
        // latest, forceUpdate and updateMode are not stored but fixed here, so updateRequirement
        // classifies the cached policy by its FORCE mode; a missing versionCode throws and yields
        // null, while other missing fields become empty strings.
        VersionInfo(
            latest = false,
            versionCode = json.getString("versionCode"),
            versionName = json.optString("versionName"),
            changelog = json.optString("changelog"),
            downloadUrl = json.optString("downloadUrl"),
            forceUpdate = true,
            updateMode = "FORCE",
            minVersionCode = json.optString("minVersionCode"),
            updateNote = json.optString("updateNote"),
        )
    }.getOrNull()

    @Throws(JSONException::class)
    override fun write(info: VersionInfo?) {
        val editor = preferences.edit()
        if (info == null) {
            editor.remove("forced_policy")
        } else {
            val value = JSONObject()
                .put("versionCode", info.versionCode)
                .put("versionName", info.versionName)
                .put("changelog", info.changelog)
                .put("downloadUrl", info.downloadUrl)
                .put("minVersionCode", info.minVersionCode)
                .put("updateNote", info.updateNote)
            editor.putString("forced_policy", value.toString())
        }
        // commit rather than apply, so a failed save throws IllegalStateException here instead of
        // being lost.
        check(editor.commit()) { "无法保存更新状态" }
    }
}
