package cn.draridex.jiyi

// Lazy list content type: rows with a title resource are section headers.
object ResultRowTypeKey : (ResultReadingRow) -> Any {
    /**
     * A titleRes of zero means the row has no title, so it is source text.
     */
    override fun invoke(it: ResultReadingRow) = if (it.titleRes != 0) "section-header" else "source-text"
}
