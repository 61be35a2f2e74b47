package cn.draridex.jiyi

class AudioImportItemContentType(
    private val items: List<ImportAudio>
) : (Int) -> Any? {
    // Every item shares the same (null) content type.
    override fun invoke(index: Int): Any? {
        // Still indexes, so an out-of-range index throws even though the item goes unused.
        items[index]
        return null
    }
}
