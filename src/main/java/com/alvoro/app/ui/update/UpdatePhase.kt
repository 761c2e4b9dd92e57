package com.alvoro.app.ui.update

/**
 * ERROR still carries any pinned forced policy.
 */
enum class UpdatePhase {
    CHECKING,
    READY,
    ERROR,
}
