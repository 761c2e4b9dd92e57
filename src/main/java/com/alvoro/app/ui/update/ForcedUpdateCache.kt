/*
 * Storage for the pinned forced-update version, read at construction and written after every
 * successful check.
 */
package com.alvoro.app.ui.update

import com.alvoro.app.data.VersionInfo

import org.json.JSONException

interface ForcedUpdateCache {
    fun read(): VersionInfo?

    @Throws(JSONException::class)
    fun write(info: VersionInfo?)
}
