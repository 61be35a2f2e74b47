/*
 * Holds card fields as entered: number, expiry, CVV, name and country.
 */
package cn.draridex.jiyi

data class EnteredCard(val number:String,val expiry:String,val cvv:String,val name:String,val country:String)
