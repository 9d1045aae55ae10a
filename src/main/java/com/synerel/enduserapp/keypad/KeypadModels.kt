package com.synerel.enduserapp.keypad

import androidx.compose.ui.graphics.Color
import java.util.concurrent.atomic.AtomicInteger

/** The keypad field that digits go to. */
enum class ActiveField { Number, Amount }

/**
 * One committed input line and the (number, amount) entries it expanded to. Each batch gets its
 * own id, which its UiEntry rows carry as batchId.
 */
class Batch(val rawText: String, val numbers: MutableList<Pair<String, Int>>) {
    val id: Int = nextId.incrementAndGet()

    private companion object {
        val nextId = AtomicInteger()
    }
}

/** One row of the entry list. */
data class UiEntry(val numLabel: String, val amount: Int, val id: Long, val batchId: Int)

/** The keypad's palette. */
data class KeypadColors(
    val background: Color,
    val button: Color,
    val actionButton: Color,
    val clearButton: Color,
    val okButton: Color,
    val text: Color
)
