/*
 * Reasons a check can be requested; check treats only RETRY and PERIODIC differently.
 */
package com.alvoro.app.ui.update

enum class CheckReason {
    RESUME,
    NETWORK,
    PERIODIC,
    RETRY,
}
