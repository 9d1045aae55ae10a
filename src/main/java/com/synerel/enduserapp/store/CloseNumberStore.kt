package com.synerel.enduserapp.store

import android.content.Context

/**
 * The closed numbers of the session that the keypad fetched, and the split of entries into those
 * on a closed number and the rest.
 */
object CloseNumberStore {
    data class Entry(val number: String, val amount: Int)

    @Volatile
    private var closedNumbers: Set<String> = emptySet()

    /** Called with the closed numbers, three digits each, whenever the keypad has fetched them. */
    fun setClosedNumbers(numbers: Collection<String>) {
        closedNumbers = numbers.toSet()
    }

    /** Calls back with (allowed, closed); a number counts as closed as itself or padded to three digits. */
    fun checkEntriesForClosedNumbers(
        ctx: Context,
        entries: List<Entry>,
        callback: (allowed: List<Entry>, closed: List<Entry>) -> Unit
    ) {
        val (closed, allowed) = entries.partition {
            closedNumbers.contains(it.number.padStart(3, '0')) || closedNumbers.contains(it.number)
        }
        callback(allowed, closed)
    }
}
