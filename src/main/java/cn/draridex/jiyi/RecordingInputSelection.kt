/*
 * Provides the one shared selection instance that the recording input rows read and update.
 */
package cn.draridex.jiyi

val RecordingInputSelection = OneShotRecordingInput()
