/*
 * Exception carrying an Int resource value; no message or cause is passed.
 */
package cn.draridex.jiyi

class MediaLinkFailure(val resource: Int) : Exception()
