/*
 * Lists the four binding states reported for a nearby card.
 */
package cn.draridex.jiyi

enum class NearbyCardBinding {
    UNKNOWN,
    UNBOUND,
    LOCAL,
    FOREIGN,
}
