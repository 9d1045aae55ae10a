package com.synerel.enduserapp.keypad

import androidx.compose.runtime.MutableState

private class ActiveFieldSetter(
    private val activeField: MutableState<ActiveField>,
) : (ActiveField) -> Unit {
    /**
     * Setting the state value recomposes readers of activeField with the new field.
     */
    override fun invoke(field: ActiveField) {
        activeField.value = field
    }
}
