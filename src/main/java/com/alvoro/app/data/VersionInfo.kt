/*
 * Bundles nine read-only fields into a data class, which supplies equality, hashing, copy and
 * toString.
 */
package com.alvoro.app.data

data class VersionInfo(
    val latest: Boolean,
    val versionCode: String,
    val versionName: String,
    val changelog: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val updateMode: String,
    val minVersionCode: String,
    val updateNote: String,
)
