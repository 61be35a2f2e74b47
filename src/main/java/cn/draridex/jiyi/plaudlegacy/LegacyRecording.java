/*
 * Immutable record of one recording's session, byte count, scene and attribute.
 */
package cn.draridex.jiyi.plaudlegacy;

public final class LegacyRecording {
    public final long session;
    public final long bytes;
    public final int scene;
    public final int attribute;

    public LegacyRecording(long session, long bytes, int scene, int attribute) {
        this.session = session;
        this.bytes = bytes;
        this.scene = scene;
        this.attribute = attribute;
    }
}
