/*
 * Decides how urgently an update is needed, and validates and opens update links.
 * updateRequirement compares the remote versionCode with the installed build, lets a
 * minVersionCode floor force the update, then maps updateMode; it throws IllegalArgumentException
 * on malformed data. launchUpdate tries a store URI first and falls back to the https download
 * URL.
 */
package com.alvoro.app.ui.update

import com.alvoro.app.data.VersionInfo

import java.net.URI

fun updateRequirement(info: VersionInfo, installed: Long): UpdateRequirement {
    val remote = info.versionCode.trim().toLongOrNull()
    // A blank versionCode is accepted only when info.latest is set, and then means no update.
    require(remote != null || (info.latest && info.versionCode.isBlank())) { "版本信息不完整" }
    if (remote == null) return UpdateRequirement.NONE
    require(remote > 0) { "版本号无效" }
    if (remote <= installed) return UpdateRequirement.NONE
    val floor = info.minVersionCode.trim().takeIf(String::isNotEmpty)?.let { value ->
        value.toLongOrNull()?.takeIf { parsed -> parsed >= 0 } ?: throw IllegalArgumentException("最低支持版本无效")
    }
    // Example: installed 5, remote 8 and floor 6 give FORCE whatever updateMode says; with floor 4
    // the mode decides; remote 5 returns NONE before the floor is read.
    if (floor != null && installed < floor) return UpdateRequirement.FORCE
    // An empty mode falls back to the forceUpdate flag; an unknown mode throws.
    return when (val mode = info.updateMode.trim().uppercase()) {
        "FORCE" -> UpdateRequirement.FORCE
        "RECOMMEND" -> UpdateRequirement.RECOMMEND
        "SILENT", "NONE" -> UpdateRequirement.NONE
        "" -> if (info.forceUpdate) UpdateRequirement.FORCE else UpdateRequirement.RECOMMEND
        else -> throw IllegalArgumentException("更新策略无效")
    }
}

fun validUpdateUri(value: String, allowMarket: Boolean = false): Boolean {
    return try {
        // https needs a host and no user info; market schemes pass only with allowMarket; any
        // parse error counts as invalid.
        val uri = URI(value.trim())
        when (uri.scheme?.lowercase()) {
            "https" -> !uri.host.isNullOrBlank() && uri.userInfo == null
            "appmarket", "hiapplink", "mimarket", "market", "oppomarket", "vivomarket", "tmast", "samsungapps" ->
                allowMarket && !uri.schemeSpecificPart.isNullOrBlank() && uri.schemeSpecificPart != "//"
            else -> false
        }
    } catch (e: Exception) {
        false
    }
}

fun launchUpdate(storeUri: String?, downloadUrl: String, launch: (String) -> Boolean): Boolean {
    if (storeUri != null && validUpdateUri(storeUri, allowMarket = true) && launch(storeUri.trim())) return true
    return validUpdateUri(downloadUrl) && launch(downloadUrl.trim())
}
