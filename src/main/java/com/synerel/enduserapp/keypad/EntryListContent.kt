/*
 * Fills a lazy list with one row per displayed entry, showing its position, label and amount. A
 * long press on a row removes that entry and updates the other shared state to match. It lowers
 * the running total, passes the removed label and amount to the optional callback, and deletes one
 * matching pair from the entry's batch. A batch left with no pairs is dropped. All lists are
 * snapshot state, so these edits recompose their readers.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

internal class EntryListContent(
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val totalAmount: MutableState<Int>,
    private val onEntryRemoved: ((String, Int) -> Unit)?,
    private val batches: SnapshotStateList<Batch>,
) : (LazyListScope) -> Unit {
    @OptIn(ExperimentalFoundationApi::class)
    override fun invoke(scope: LazyListScope) {
        // Rows are keyed by entry id, so each row keeps its identity when an earlier entry is
        // removed.
        scope.items(
            count = displayEntries.size,
            key = { i -> displayEntries[i].id },
            contentType = { null }
        ) { index ->
            val row = displayEntries[index]
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp)
                    .combinedClickable(
                        onClick = { },
                        onLongClick = {
                            if (index in displayEntries.indices) {
                                // The long press uses the index captured at composition, which is
                                // checked against the current list size first.
                                val removed = displayEntries.removeAt(index)
                                // Subtracts only the removed row's amount, so a total of 120 drops
                                // to 90 when a row of 30 is removed.
                                totalAmount.value -= removed.amount
                                onEntryRemoved?.invoke(removed.numLabel, removed.amount)

                                // If no batch has the entry's batchId, only the list, the total
                                // and the callback are affected.
                                val batch = batches.firstOrNull { b -> b.id == removed.batchId }
                                if (batch != null) {
                                    // Matches both label and amount, so when a batch holds the
                                    // same pair twice, only the first occurrence is deleted.
                                    val pi = batch.numbers.indexOfFirst { pair ->
                                        pair.first == removed.numLabel && pair.second == removed.amount
                                    }
                                    if (pi >= 0) batch.numbers.removeAt(pi)
                                    if (batch.numbers.isEmpty()) batches.remove(batch)
                                }
                            }
                        }
                    ),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Positions are 1-based and recomputed from the index, so later rows renumber
                // after a removal. The weights 0.6, 1.4 and 1 split the row width.
                Text(text = (index + 1).toString(), modifier = Modifier.weight(0.6f))
                Text(
                    text = row.numLabel,
                    modifier = Modifier.weight(1.4f),
                    textAlign = TextAlign.Center
                )
                Text(
                    text = row.amount.toString(),
                    modifier = Modifier.weight(1f),
                    textAlign = TextAlign.End
                )
            }
        }
    }
}
