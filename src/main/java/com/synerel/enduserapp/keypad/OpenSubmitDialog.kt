/*
 * Returns a handler that, when invoked, sets the dialog flag to true.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.runtime.MutableState

internal fun openSubmitDialog(showSubmitDialog: MutableState<Boolean>): () -> Unit = {
    showSubmitDialog.value = true
}
