package com.alvoro.app.ui.report

// Default content type for the report's category items: always null.
object NullContentType : (Any?) -> Any? {
    /**
     * With one shared type, any item's slot can be reused for another.
     */
    override fun invoke(item: Any?): Any? = null
}
