/*
 * Holds a plan's name, monthly and yearly values, minutes and questions.
 */
package cn.draridex.jiyi

data class DisplayPlan(val name:String,val monthly:Int,val yearly:Int,val minutes:Int,val questions:Int)
