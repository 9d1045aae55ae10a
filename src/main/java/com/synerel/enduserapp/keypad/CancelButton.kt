/*
 * Renders a Cancel text button that hides the submit dialog.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelButton(showSubmitDialog: MutableState<Boolean>) {
    // Remembered per state object, so recomposition reuses one click lambda instead of rebuilding
    // it.
    TextButton(
        onClick = remember(showSubmitDialog) { closeSubmitDialog(showSubmitDialog) }
    ) {
        Text("Cancel")
    }
}
