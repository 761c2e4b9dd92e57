/*
 * Immutable pair of a name and a URI string, compared by value.
 */
package com.alvoro.app.ui.update

data class StoreRoute(
    val name: String,
    val uri: String,
)
