package cn.draridex.jiyi.plaudlegacy;

public final class R {
    private R() {
    }
}
