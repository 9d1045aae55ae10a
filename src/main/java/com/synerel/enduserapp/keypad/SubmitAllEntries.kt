/*
 * Builds the Submit click handler. It hides the dialog, and if any batch exists, reads the date
 * and time keys and flattens every batch's number/amount pairs into store entries. It then signals
 * that entries were cleared and hands the entries to validation and commit.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.enduserapp.store.CloseNumberStore
import com.synerel.enduserapp.store.SellerPrefs

internal fun submitAllEntries(
    batches: SnapshotStateList<Batch>,
    ctx: Context,
    onAllEntriesCleared: (() -> Unit)?,
    onCheckBreakLimit: ((number: String, amount: Int, cb: (allowed: Boolean, availableAmount: Int, message: String, showConfirmDialog: Boolean) -> Unit) -> Unit)?,
    onCommitSubmission: (batchesSnapshot: List<Batch>, dateKey: String, timeId: String) -> Unit,
    showSubmitDialog: MutableState<Boolean>
): () -> Unit = {
    showSubmitDialog.value = false
    if (batches.isNotEmpty()) {
        // Build dateKey & timeId from the seller preferences
        val dateKey = try { SellerPrefs.getSelectedDate(ctx) } catch (_: Throwable) { "" }
        // Either preference read that throws falls back to an empty string rather than aborting
        // submission.
        val timeId = try { SellerPrefs.getCurrentSalesTimeId(ctx) } catch (_: Throwable) { "" }

        // Build candidates from all entries from all batches
        val allEntries = batches.flatMap { batch ->
            batch.numbers.map { (num, amt) -> CloseNumberStore.Entry(num, amt) }
        }

        // Runs before validation and is skipped when no callback was passed; batches holding no
        // numbers still reach validation with an empty list.
        onAllEntriesCleared?.invoke()
        validateAndSubmitAllEntries(
            ctx,
            allEntries,
            onCheckBreakLimit,
            dateKey,
            timeId,
            onCommitSubmission
        )
    }
}
