package com.synerel.enduserapp.keypad

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Commits the typed input as one batch, adds its entries to the display and total, then resets
 * input state. amountDigits is not cleared here.
 */
private fun processEnterOnAmount(
    batches: SnapshotStateList<Batch>,
    amountDigits: MutableState<String>,
    reverseAmountDigits: MutableState<String>,
    numberInput: MutableState<String>,
    selectedKeyword: MutableState<String?>,
    isReverse: MutableState<Boolean>,
    amountUseSlash: MutableState<Boolean>,
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmount: MutableState<Int>,
    originalInputText: MutableState<String>,
    newAmountExpected: MutableState<Boolean>,
    activeField: MutableState<ActiveField>,
    editingReverse: MutableState<Boolean>
) {
    // Empty, non-numeric or out-of-range Int text becomes 0.
    val amt = amountDigits.value.toIntOrNull() ?: 0
    val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

    // Empty segments are dropped, so "12." gives one segment and takes the single-number path with
    // the raw text, dot included.
    val dotNumbers = numberInput.value.split(".").filter { it.isNotEmpty() }

    if (dotNumbers.size > 1) {
        // Multiple numbers separated by dots
        val allExpanded = mutableListOf<Pair<String, Int>>()
        // Batch text holds only the numbers and first amount, e.g. "12.34 500". The keyword and
        // reverse amount are left out.
        val rawText = dotNumbers.joinToString(".") + " $amt"

        for (num in dotNumbers) {
            val expanded = expandToEntries(
                numberInput = num,
                selectedKeyword = selectedKeyword.value,
                amount = amt,
                reverseAmount = rAmt,
                isReverse = isReverse.value,
                useSlash = amountUseSlash.value
            )
            allExpanded.addAll(expanded)
        }

        // With no expanded entries no batch is added, but the inputs are still cleared below.
        if (allExpanded.isNotEmpty()) {
            val batch = Batch(rawText, allExpanded.toMutableList())
            batches.add(batch)
            allExpanded.forEach { (num, a) ->
                val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                displayEntries.add(
                    UiEntry(num, a, uid, batch.id)
                )
                totalAmount.value += a
            }
        }
    } else {
        // Single number
        val inputParts = mutableListOf<String>()
        
        // Add number input
        if (numberInput.value.isNotEmpty()) {
            inputParts.add(numberInput.value)
        }
        
        // Add keyword if selected
        if (selectedKeyword.value != null) {
            // Non-null here because the same state was checked just above.
            inputParts.add(selectedKeyword.value!!)
        }
        
        // Add amount(s)
        if (isReverse.value) {
            // For reverse, show both amounts
            if (amt > 0) {
                inputParts.add(amt.toString())
            }
            // In reverse mode "R" is always shown, and zero amounts are omitted, e.g. "12 100 R
            // 50".
            inputParts.add("R")
            if (rAmt > 0) {
                inputParts.add(rAmt.toString())
            }
        } else {
            // Regular amount
            if (amt > 0) {
                inputParts.add(amt.toString())
            }
        }
        
        // Join all parts with spaces to create original input text
        originalInputText.value = inputParts.joinToString(" ")
        
        val expanded = expandToEntries(
            numberInput = numberInput.value,
            selectedKeyword = selectedKeyword.value,
            amount = amt,
            reverseAmount = rAmt,
            isReverse = isReverse.value,
            useSlash = amountUseSlash.value
        )
        
        if (expanded.isNotEmpty()) {
            val batch = Batch(originalInputText.value, expanded.toMutableList())
            batches.add(batch)
            expanded.forEach { (num, a) ->
                val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                displayEntries.add(
                    UiEntry(num, a, uid, batch.id)
                )
                totalAmount.value += a
            }
        }
    }

    // ---- CLEAR INPUTS AFTER ENTER ----
    numberInput.value = ""                 // clear typed number  
    // Runs on both paths, even when nothing was added.
    newAmountExpected.value = true          // expect a new amount next
    reverseAmountDigits.value = ""         // clear reverse amount
    isReverse.value = false                // reset reverse mode
    activeField.value = ActiveField.Number // back to number mode
    selectedKeyword.value = null           // reset keyword
    editingReverse.value = false           // reset reverse editing mode
    amountUseSlash.value = false           // reset slash flag
}
