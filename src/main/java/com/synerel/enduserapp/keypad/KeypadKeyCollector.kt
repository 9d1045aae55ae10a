/*
 * Turns key presses from a hardware keyboard or the screen keypad into edits of shared Compose
 * state for a form with a number field and an amount field. KeypadKeyCollector takes KeyEvent
 * values from a flow and keeps only key-down events. It sends digits to enterDigit, action keys to
 * handleKeypadAction and keyword keys to selectKeyword, and all three read and write the same
 * MutableState objects the caller passes in. Prefixes or suffixes typed into the number, such as
 * +, -, a or *, pick a keyword and move input to Amount. OK in Amount hands the entry to
 * processEnterOnAmount, and S sends every collected batch to validateAndSubmitAllEntries.
 */
package com.synerel.enduserapp.keypad

import android.content.Context
import android.view.KeyEvent
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.synerel.enduserapp.store.CloseNumberStore
import com.synerel.enduserapp.store.SellerPrefs
import kotlinx.coroutines.flow.FlowCollector

/**
 * Keeps the caller's MutableState objects themselves, so every change it makes is seen by any
 * composable that reads the same states. The three callbacks let the caller react to clearing,
 * break-limit checks and the final commit.
 */
class KeypadKeyCollector(
    private val numberInputState: MutableState<String>,
    private val amountDigitsState: MutableState<String>,
    private val reverseAmountDigitsState: MutableState<String>,
    private val activeFieldState: MutableState<ActiveField>,
    private val selectedKeywordState: MutableState<String?>,
    private val isReverseState: MutableState<Boolean>,
    private val amountUseSlashState: MutableState<Boolean>,
    private val editingReverseState: MutableState<Boolean>,
    private val newAmountExpectedState: MutableState<Boolean>,
    private val totalAmountState: MutableState<Int>,
    private val originalInputTextState: MutableState<String>,
    private val batches: SnapshotStateList<Batch>,
    private val displayEntries: SnapshotStateList<UiEntry>,
    private val ctx: Context,
    private val onAllEntriesCleared: (() -> Unit)?,
    private val onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
    private val onCommitSubmission: (List<Batch>, String, String) -> Unit,
) : FlowCollector<KeyEvent> {

    /**
     * Delegates to the matching state, so reading or assigning numberInput goes straight through
     * to numberInputState.value; the next three properties work the same way.
     */
    private var numberInput by numberInputState
    private var activeField by activeFieldState
    private var selectedKeyword by selectedKeywordState
    private var isReverse by isReverseState

    override suspend fun emit(value: KeyEvent) {
        // Only key-down events count, so a release does not handle the press a second time; each
        // auto-repeat down event from a held key still counts.
        if (value.action != KeyEvent.ACTION_DOWN) return

        // Maps top-row and numpad digit keys to the same digit string, and returns null for any
        // other key.
        fun digitFor(code: Int): String? = when (code) {
            KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> "0"
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_NUMPAD_1 -> "1"
            KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_NUMPAD_2 -> "2"
            KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_NUMPAD_3 -> "3"
            KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_NUMPAD_4 -> "4"
            KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_NUMPAD_5 -> "5"
            KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_NUMPAD_6 -> "6"
            KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_NUMPAD_7 -> "7"
            KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_NUMPAD_8 -> "8"
            KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_NUMPAD_9 -> "9"
            else -> null
        }

        val digit = digitFor(value.keyCode)
        // Digits return early, so they never reach the key switch below.
        if (digit != null) {
            enterDigit(
                digit,
                activeFieldState,
                selectedKeywordState,
                numberInputState,
                newAmountExpectedState,
                amountDigitsState,
                editingReverseState,
                reverseAmountDigitsState,
            )
            return
        }

        when (value.keyCode) {
            KeyEvent.KEYCODE_PLUS, KeyEvent.KEYCODE_NUMPAD_ADD -> {
                // Plus only acts in the Number field. A second plus while the input is exactly "+"
                // selects a keyword, clears the number and moves to Amount; any other input is
                // replaced by "+", so "12" becomes "+".
                if (activeField == ActiveField.Number) {
                    if (numberInput == "+") {
                        selectedKeyword = "ရှေ့ပူး"; isReverse = false; numberInput = ""
                        activeField = ActiveField.Amount; return
                    } else numberInput = "+"
                }
            }

            KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> {
                if (activeField == ActiveField.Number) {
                    val s = numberInput
                    // Worked cases: "" becomes "-", and a second minus selects a keyword with an
                    // empty number; "+" then minus selects another keyword; "-12" then minus
                    // selects a keyword and keeps "12"; "12" then minus selects a keyword and
                    // leaves "12" as typed. Anything else, such as "1a", just gets "-" appended.
                    when {
                        s == "-" -> {
                            selectedKeyword = "နောက်ပူး"; isReverse = false; numberInput = ""; activeField =
                            ActiveField.Amount
                        }

                        s == "+" -> {
                            selectedKeyword = "အခွ"; isReverse = false; numberInput = ""; activeField =
                            ActiveField.Amount
                        }

                        Regex("^-\\d+$").matches(s) -> {
                            selectedKeyword = "လယ်"; isReverse = false; numberInput = s.drop(1); activeField =
                            ActiveField.Amount
                        }

                        Regex("^\\d+$").matches(s) && s.isNotEmpty() -> {
                            selectedKeyword = "ထိပ်"; isReverse = false; activeField = ActiveField.Amount
                        }

                        else -> numberInput = "$s-"
                    }
                }
            }

            // These keys send the same action codes as the screen keypad, so both kinds of input
            // go through handleKeypadAction.
            KeyEvent.KEYCODE_SLASH, KeyEvent.KEYCODE_NUMPAD_DIVIDE -> enter("/")

            KeyEvent.KEYCODE_R -> enter("R")

            KeyEvent.KEYCODE_DEL -> enter("DELETE")

            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER -> enter("OK")

            // S submits only when at least one batch exists; with none it does nothing.
            KeyEvent.KEYCODE_S -> {
                if (batches.isNotEmpty()) {
                    Toast.makeText(ctx, "စာရင်းတင်သွင်းနေပါသည်", Toast.LENGTH_SHORT).show()
                    // If a preference read throws, an empty string is used and the submit still
                    // goes ahead.
                    val nowDate = try {
                        SellerPrefs.getSelectedDate(ctx)
                    } catch (e: Throwable) {
                        ""
                    }
                    val timeId = try {
                        SellerPrefs.getCurrentSalesTimeId(ctx)
                    } catch (e: Throwable) {
                        ""
                    }
                    // Combine all entries from all batches
                    val allEntries = batches.flatMap { it.numbers.map { CloseNumberStore.Entry(it.first, it.second) } }
                    // flatMap has already built a new entry list before this callback runs, so the
                    // entries being submitted do not depend on what the callback does to batches.
                    onAllEntriesCleared?.invoke()
                    validateAndSubmitAllEntries(
                        ctx,
                        allEntries,
                        onCheckBreakLimit,
                        nowDate,
                        timeId,
                        onCommitSubmission,
                    )
                }
            }

            // Letter keys pick keywords through selectKeyword, the same path the keyword buttons
            // use.
            KeyEvent.KEYCODE_Y -> keyword("ရာပြည်.")

            KeyEvent.KEYCODE_T -> keyword("ထွိုင်")

            KeyEvent.KEYCODE_B -> keyword("ဘရိတ်")

            KeyEvent.KEYCODE_P -> keyword("အပါ")

            // A dot is added only to a non-empty number that does not already end in a dot: "12"
            // becomes "12.", a second dot is ignored, and an empty input stays empty.
            KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_NUMPAD_DOT -> {
                if (activeField == ActiveField.Number && numberInput.isNotEmpty() && numberInput.last() != '.') numberInput +=
                    '.'
            }

            KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_NUMPAD_MULTIPLY -> {
                // Star and A append markers that the OK action reads at the start or end of the
                // number to choose a keyword.
                if (activeField == ActiveField.Number) numberInput += "*"
            }

            KeyEvent.KEYCODE_A -> {
                if (activeField == ActiveField.Number) numberInput += "a"
            }

            // Space goes to Amount only from Number; from Amount or any other field it goes back
            // to Number.
            KeyEvent.KEYCODE_SPACE -> {
                activeField =
                    if (activeField == ActiveField.Number) ActiveField.Amount else ActiveField.Number
            }

            // Clears the entries, the total and the batches first, then tells the caller.
            KeyEvent.KEYCODE_FORWARD_DEL -> {
                enter("DELETE_ALL")
                onAllEntriesCleared?.invoke()
            }
        }
    }

    /**
     * Passes this collector's states in the order handleKeypadAction declares them; swapping two
     * arguments of the same type would still compile but would edit the wrong state.
     */
    private fun enter(action: String) = handleKeypadAction(
        action,
        batches,
        activeFieldState,
        numberInputState,
        editingReverseState,
        reverseAmountDigitsState,
        amountDigitsState,
        isReverseState,
        selectedKeywordState,
        amountUseSlashState,
        originalInputTextState,
        displayEntries,
        totalAmountState,
        newAmountExpectedState,
    )

    /**
     * Forwards to selectKeyword with this collector's states, the same way a keyword button does.
     */
    private fun keyword(keyword: String) = selectKeyword(
        keyword,
        selectedKeywordState,
        isReverseState,
        numberInputState,
        activeFieldState,
        amountDigitsState,
        reverseAmountDigitsState,
        editingReverseState,
        amountUseSlashState,
        newAmountExpectedState,
    )
}

/**
 * A digit typed on the screen keypad or a hardware key.
 */
fun enterDigit(
    digit: String,
    activeFieldState: MutableState<ActiveField>,
    selectedKeywordState: MutableState<String?>,
    numberInputState: MutableState<String>,
    newAmountExpectedState: MutableState<Boolean>,
    amountDigitsState: MutableState<String>,
    editingReverseState: MutableState<Boolean>,
    reverseAmountDigitsState: MutableState<String>,
) {
    // These local delegates read and write the passed states directly, so the caller sees each
    // change at once.
    var activeField by activeFieldState
    val selectedKeyword by selectedKeywordState
    var numberInput by numberInputState
    var newAmountExpected by newAmountExpectedState
    var amountDigits by amountDigitsState
    val editingReverse by editingReverseState
    var reverseAmountDigits by reverseAmountDigitsState
    when (activeField) {
        ActiveField.Number -> {
            val kw = selectedKeyword
            // Keywords that take a single digit as the number
            val oneDigitKw = setOf(
                "ဘရိတ်",
                "ရှေ့ပူး",
                "နောက်ပူး",
                "နောက်", "ထိပ်", "လယ်",
                "စုံရှေ့ကပ်",
                "စုံနောက်ကပ်",
                "စုံရှေ့နောက်",
                "မရှေ့ကပ်",
                "မနောက်ကပ်",
                "မရှေ့နောက်",
                "အပါ",
            )
            // With a keyword that takes a single digit, the digit replaces any typed number and
            // the field moves to Amount at once: after the B key's keyword, pressing 7 gives the
            // number "7" in Amount. Without such a keyword digits accumulate, so 1 then 2 gives
            // "12".
            if (kw != null && kw in oneDigitKw) {
                numberInput = digit
                activeField = ActiveField.Amount
                return
            }
            numberInput += digit
        }

        ActiveField.Amount -> {
            // Once newAmountExpected is set, the next digit clears the old amount before it is
            // added, so "500" followed by 2 gives "2", not "5002". The clear happens even when the
            // digit goes to the reverse amount.
            if (newAmountExpected) {
                amountDigits = ""; newAmountExpected = false
            }
            // While editingReverse is set by a slash in Amount, digits go to the reverse amount
            // instead.
            if (editingReverse) {
                reverseAmountDigits += digit
            } else {
                amountDigits += digit
            }
        }

        else -> Unit
    }
}

/**
 * The keypad's action codes "R", "/", "DELETE", "DELETE_ALL" and "OK", which the R, slash, DEL,
 * FORWARD_DEL and ENTER keys also send.
 */
fun handleKeypadAction(
    action: String,
    batches: SnapshotStateList<Batch>,
    activeFieldState: MutableState<ActiveField>,
    numberInputState: MutableState<String>,
    editingReverseState: MutableState<Boolean>,
    reverseAmountDigitsState: MutableState<String>,
    amountDigitsState: MutableState<String>,
    isReverseState: MutableState<Boolean>,
    selectedKeywordState: MutableState<String?>,
    amountUseSlashState: MutableState<Boolean>,
    originalInputTextState: MutableState<String>,
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmountState: MutableState<Int>,
    newAmountExpectedState: MutableState<Boolean>,
) {
    var activeField by activeFieldState
    var numberInput by numberInputState
    var editingReverse by editingReverseState
    var reverseAmountDigits by reverseAmountDigitsState
    var amountDigits by amountDigitsState
    var isReverse by isReverseState
    var selectedKeyword by selectedKeywordState
    var amountUseSlash by amountUseSlashState

    when (action) {
        "/" -> {
            // In Number, slash turns on reverse for a typed number, drops any keyword and moves to
            // Amount with the slash flag off; with an empty number it is ignored.
            if (activeField == ActiveField.Number) {
                if (numberInput.isNotEmpty()) {
                    isReverse = true; selectedKeyword = null; activeField =
                    ActiveField.Amount; amountUseSlash = false
                }
            } else if (activeField == ActiveField.Amount) {
                // In Amount, slash sets the flag and reverse editing, so the digits and deletes
                // that follow work on reverseAmountDigits.
                amountUseSlash = true; isReverse = true; editingReverse = true
            }
        }

        "R" -> {
            // R acts like slash in Number but is ignored in Amount.
            if (activeField == ActiveField.Number && numberInput.isNotEmpty()) {
                isReverse = true; selectedKeyword =
                null; activeField = ActiveField.Amount; amountUseSlash = false
            }
        }

        "DELETE" -> {
            if (activeField == ActiveField.Number) {
                if (numberInput.isNotEmpty()) numberInput = numberInput.dropLast(1)
            } else {
                // During reverse editing, delete removes only from the reverse amount and does
                // nothing once that is empty.
                if (editingReverse) {
                    if (reverseAmountDigits.isNotEmpty()) reverseAmountDigits =
                        reverseAmountDigits.dropLast(1)
                } else {
                    if (amountDigits.isNotEmpty()) amountDigits = amountDigits.dropLast(1)
                    else {
                        // With an empty amount, delete goes back to Number and clears the number,
                        // so Amount "" with number "12" returns to Number with "".
                        activeField = ActiveField.Number; numberInput = ""
                    }
                }
            }
        }

        "OK" -> {
            if (activeField == ActiveField.Number && numberInput.isNotEmpty()) {
                val s = numberInput
                // Either a or * counts as a marker.
                val startsA = s.startsWith("a") || s.startsWith("*")
                val endsA = s.endsWith("a") || s.endsWith("*")
                // With both ends marked and something in between, as in "a5a", both markers are
                // stripped to leave "5" and one keyword is chosen. With only one end marked, as in
                // "12a" or "*12", that marker is stripped and a start or end keyword is chosen.
                // "-12" becomes "12" with another keyword, and anything else, including a lone "a"
                // or "aa", keeps its text and keyword.
                if (!(startsA && endsA && s.length > 2)) {
                    if (endsA && !startsA && s.length > 1) {
                        numberInput = s.dropLast(1); selectedKeyword = "ရှေ့စီးရီး"; isReverse =
                        false
                    } else if (startsA && !endsA && s.length > 1) {
                        numberInput = s.drop(1); selectedKeyword = "နောက်စီးရီး"; isReverse = false
                    } else {
                        if (Regex("^-\\d+$").matches(s)) {
                            numberInput = s.drop(1); selectedKeyword = "နောက်"; isReverse = false
                        }
                    }
                    activeField = ActiveField.Amount
                    return
                } else {
                    numberInput = s.drop(1).dropLast(1)
                    selectedKeyword = "လယ်စီးရီး"
                    isReverse = false
                }
                activeField = ActiveField.Amount
                return
            }
            // OK in Amount commits through processEnterOnAmount; OK with an empty number in Number
            // does nothing.
            if (activeField == ActiveField.Amount) {
                processEnterOnAmount(
                    batches,
                    amountDigitsState,
                    reverseAmountDigitsState,
                    numberInputState,
                    selectedKeywordState,
                    isReverseState,
                    amountUseSlashState,
                    displayEntries,
                    totalAmountState,
                    originalInputTextState,
                    newAmountExpectedState,
                    activeFieldState,
                    editingReverseState,
                )
            }
        }

        "DELETE_ALL" -> clearAllEntries(displayEntries, totalAmountState, batches)
    }
}

/** Clears every entry, the running total and all batches. */
fun clearAllEntries(
    displayEntries: SnapshotStateList<UiEntry>,
    totalAmount: MutableState<Int>,
    batches: SnapshotStateList<Batch>
) {
    // Batches are cleared along with the display list and the total, so a later S has nothing to
    // submit.
    displayEntries.clear()
    totalAmount.value = 0
    batches.clear()
}

/**
 * A keyword button or key: selects the keyword and leaves reverse mode. Keywords that need no
 * number go straight to Amount; the others go to Amount once a number is typed.
 */
fun selectKeyword(
    keyword: String,
    selectedKeywordState: MutableState<String?>,
    isReverseState: MutableState<Boolean>,
    numberInputState: MutableState<String>,
    activeFieldState: MutableState<ActiveField>,
    amountDigitsState: MutableState<String>,
    reverseAmountDigitsState: MutableState<String>,
    editingReverseState: MutableState<Boolean>,
    amountUseSlashState: MutableState<Boolean>,
    newAmountExpectedState: MutableState<Boolean>,
) {
    val noNumberKw = setOf("ရာပြည်.", "ထွိုင်", "ရှေ့ပူး", "နောက်ပူး", "အခွ")
    // Any reverse mode, slash flag and reverse digits left from the previous entry are dropped, so
    // picking a keyword always starts a plain entry.
    selectedKeywordState.value = keyword
    isReverseState.value = false
    editingReverseState.value = false
    amountUseSlashState.value = false
    reverseAmountDigitsState.value = ""
    // Moves to Number only when the keyword is not in noNumberKw and the Number field does not
    // already hold a typed number. That includes leaving Amount for Number even when a number is
    // typed: the T key's keyword always goes to Amount, while the B key's keyword picked from
    // Amount goes to Number, where the next digit completes it.
    activeFieldState.value =
        if (keyword in noNumberKw || (activeFieldState.value == ActiveField.Number && numberInputState.value.isNotEmpty())) ActiveField.Amount
        else ActiveField.Number
}

/** Shows or hides the keyword buttons. */
fun toggleKeywords(showKeywords: MutableState<Boolean>) {
    // Flips the flag, so two calls restore the first state.
    showKeywords.value = !showKeywords.value
}

/** Hides the keyword buttons. */
fun hideKeywords(showKeywords: MutableState<Boolean>) {
    // Unlike toggleKeywords, repeated calls keep the buttons hidden.
    showKeywords.value = false
}
