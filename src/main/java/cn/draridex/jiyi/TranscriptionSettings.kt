/*
 * Turns a language tag into its name in another language.
 */
package cn.draridex.jiyi

import java.util.Locale

fun spokenLanguageName(tag: String, displayLanguage: String) = Locale.forLanguageTag(tag).getDisplayLanguage(Locale.forLanguageTag(displayLanguage))
