/*
 * Renders a Submit text button whose click runs the handler from submitAllEntries, forwarding the
 * batches, context and callbacks for limit checks, validation and commit.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun SubmitButton(
    batches: SnapshotStateList<Batch>,
    ctx: Context,
    onAllEntriesCleared: (() -> Unit)?,
    onCheckBreakLimit: ((number: String, amount: Int, cb: (allowed: Boolean, availableAmount: Int, message: String, showConfirmDialog: Boolean) -> Unit) -> Unit)?,
    onCommitSubmission: (batchesSnapshot: List<Batch>, dateKey: String, timeId: String) -> Unit,
    showSubmitDialog: MutableState<Boolean>
) {
    // The handler is rebuilt on each recomposition, so it holds the latest callbacks, while the
    // batches list is read only when clicked.
    TextButton(
        onClick = submitAllEntries(
            batches = batches,
            ctx = ctx,
            onAllEntriesCleared = onAllEntriesCleared,
            onCheckBreakLimit = onCheckBreakLimit,
            onCommitSubmission = onCommitSubmission,
            showSubmitDialog = showSubmitDialog
        )
    ) {
        Text("Submit")
    }
}
