/*
 * Exception that carries only an integer resource value and no message.
 */
package cn.draridex.jiyi

class VoiceprintException(val resource: Int) : Exception()
