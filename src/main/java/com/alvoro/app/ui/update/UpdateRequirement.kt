/*
 * Outcomes of updateRequirement, from no prompt through a dismissible recommendation to a forced
 * update.
 */
package com.alvoro.app.ui.update

enum class UpdateRequirement {
    NONE,
    RECOMMEND,
    FORCE,
}
