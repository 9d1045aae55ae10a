/*
 * Returns a handler that, when invoked, sets the dialog flag to false.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.runtime.MutableState

internal fun closeSubmitDialog(showSubmitDialog: MutableState<Boolean>): () -> Unit = {
    showSubmitDialog.value = false
}
