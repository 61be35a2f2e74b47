/*
 * Returns a segment's id as an untyped value, usable as a per-item key.
 */
package cn.draridex.jiyi

internal object LiveSegmentIdKey : (LiveSegment) -> Any {
    override fun invoke(segment: LiveSegment): Any {
        return segment.id
    }
}
