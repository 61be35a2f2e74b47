/*
 * Holds a language tag, its names in three forms and a speaker count.
 */
package cn.draridex.jiyi

data class DisplayLanguage(val tag:String,val native:String,val english:String,val chinese:String,val speakers:Long)
