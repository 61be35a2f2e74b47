/*
 * Per-record translation state: target language, busy flag, saved id, error resource.
 */
package cn.draridex.jiyi

data class MinutesTranslationStatus(val language:String, val busy:Boolean=false, val savedId:String="", val error:Int=0)
