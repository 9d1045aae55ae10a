package com.synerel.enduserapp.keypad

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color

/** The top bar title: the sub-user's name and the session in parentheses. */
@Composable
internal fun KeypadScreenTitle(sessionLabel: String, subUserName: String) {
    Text("$subUserName $sessionLabel".trim(), color = Color.White)
}

/** The top bar actions: clear every entry, and close the screen. */
@Composable
internal fun KeypadScreenActions(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmount: MutableState<Int>,
    batches: SnapshotStateList<Batch>,
    onAllEntriesCleared: (() -> Unit)?,
    onClose: () -> Unit
) {
    IconButton(onClick = {
        clearAllEntries(displayEntries, totalAmount, batches)
        onAllEntriesCleared?.invoke()
    }) {
        Icon(Icons.Default.Delete, contentDescription = "Clear all", tint = Color.White)
    }
    IconButton(onClick = onClose) {
        Icon(Icons.Default.Close, contentDescription = "Close", tint = Color.White)
    }
}

@Composable
internal fun KeypadScreenSubmitLabel() {
    Text("Submit", color = Color.White)
}

@Composable
internal fun KeypadScreenDialogTitle() {
    Text("Confirm")
}

@Composable
internal fun KeypadScreenDialogText() {
    Text("Submit all entries?")
}
