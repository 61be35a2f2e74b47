/*
 * Returns one fixed string for every segment, so all segments share one content type.
 */
package cn.draridex.jiyi

internal object LiveSegmentCaptionType : (LiveSegment) -> Any {
    override fun invoke(segment: LiveSegment): Any {
        return "caption"
    }
}
