package cn.draridex.jiyi

import androidx.compose.runtime.MutableState

// Input longer than 262144 characters is ignored.
private class TermsInputFilter(private val terms: MutableState<String>) : (String) -> Unit { override fun invoke(value: String) { if (value.length <= 262144) terms.value = value } }
