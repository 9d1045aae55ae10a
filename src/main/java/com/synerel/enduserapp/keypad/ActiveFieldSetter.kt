package com.synerel.enduserapp.keypad

import androidx.compose.runtime.MutableState

@Suppress("FunctionName", "SummaryStringWithInterpolation")
private class ActiveFieldSetter(
    private val activeField: MutableState<ActiveField>,
) : (ActiveField) -> Unit {
    /**
     * Setting the state value recomposes readers of activeField with p1.
     */
    override fun invoke(p1: ActiveField) {
        activeField.value = p1
    }
}
