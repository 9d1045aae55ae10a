/*
 * Implements a Compose keypad screen where the user types a number and an amount, can pick a
 * keyword or reverse mode, and builds a list of (number, amount) entries with a running total.
 * KeypadScreen owns all input state as remembered holders and hands the same holders both to the
 * on-screen Keypad callbacks and to a KeypadKeyCollector fed from externalKeyEvents, so both input
 * paths edit one shared state. processEnterOnAmount reads that state, expands it through
 * expandToEntries into pairs, records one Batch plus one UiEntry per pair, and resets the input
 * holders. validateAndSubmitAllEntries filters entries against CloseNumberStore's closed numbers
 * and passes the rest to checkBreakLimitsAndSubmit, which checks each entry's limit one after
 * another before calling onCommitSubmission.
 */
package com.synerel.enduserapp.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import android.view.KeyEvent
import android.view.SoundEffectConstants
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.synerel.enduserapp.ledger.AppState
import com.synerel.enduserapp.store.CloseNumberStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * Screen entry point; every input and entry holder is created here with remember, so it survives
 * recomposition but is lost when the screen leaves composition. The callbacks are optional hooks:
 * a null onCheckBreakLimit skips limit checks, and onCommitSubmission defaults to doing nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeypadScreen(
    subUserName: String,
    sessionName: String = "",   // optional label in the title
    appState: AppState,
    onClose: () -> Unit,
    onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)? = null,
    onEntryRemoved: ((String, Int) -> Unit)? = null,
    onAllEntriesCleared: (() -> Unit)? = null,
    onCommitSubmission: (List<Batch>, String, String) -> Unit = { _, _, _ -> },
    externalKeyEvents: Flow<KeyEvent> = emptyFlow()
) {
    // Taken once here and passed both to the key collector and to the submit button, which uses it
    // to build dialogs.
    val ctx = LocalContext.current
    // The label is wrapped in parentheses only when a name is given, e.g. "A" becomes "(A)"; an
    // empty name leaves the title without any label.
    val sessionLabel = if (sessionName.isNotEmpty()) "($sessionName)" else ""

    // Raw text of the number field; it may hold dots, as in "12.34", which processEnterOnAmount
    // splits into several numbers.
    val numberInput = remember { mutableStateOf("") }
    // Digits of the main amount as typed, parsed to Int only when an entry is made.
    val amountDigits = remember { mutableStateOf("") }
    // Digits of the second amount used in reverse mode; shown after "R" or "/" in the amount
    // field.
    val reverseAmountDigits = remember { mutableStateOf("") }
    // One row per expanded (number, amount) pair; rows carry the id of the Batch they came from,
    // which links the two lists.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // Running sum of every amount added to displayEntries; processEnterOnAmount adds to it for
    // each pair, so whatever removes rows has to subtract the same amounts to keep it consistent.
    val totalAmount = remember { mutableStateOf(0) }

    val showKeywords = remember { mutableStateOf(false) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }

    // Typing starts in the number field. The keypad can switch fields through onSelectField.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    // Reverse mode flag; when set with no keyword, a three-digit number expands into all of its
    // digit orderings.
    val isReverse = remember { mutableStateOf(false) }

    // True while typing goes into reverseAmountDigits instead of amountDigits.
    val editingReverse = remember { mutableStateOf(false) }
    // Chooses whether the amount field separates the two amounts with "/" or with "R".
    val amountUseSlash = remember { mutableStateOf(false) }
    // Raised after each entry is made, before the next amount is typed.
    val newAmountExpected = remember { mutableStateOf(true) }
    // Holds the space-joined text of the last single-number entry, which becomes that Batch's
    // label.
    val originalInputText = remember { mutableStateOf("") }

    // One Batch per entry made, holding its raw label and every pair it expanded into.
    val batches = remember { mutableStateListOf<Batch>() }

    // Colours are 32-bit ARGB literals with a fully opaque alpha byte; they are rebuilt on each
    // recomposition, which is cheap.
    val primaryPurple = Color(0xFF4D2C91)
    val lightPurple = Color(0xFF6F42C1)
    val darkPurple = Color(0xFF311B92)
    val orangeAccent = Color(0xFFFB8C00)
    val redAccent = Color(0xFFE53935)

    val dialogVisible = remember { mutableStateOf(false) }

    /* ---------- external typing ---------- */
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this effect starts once and is not restarted on recomposition. The
        // KeypadKeyCollector keeps the callbacks passed at first composition even if the caller
        // later passes new lambdas. The state holders it gets are remembered, so both paths mutate the
        // same objects. Collection stops when the screen leaves composition, and the default
        // emptyFlow completes at once.
        externalKeyEvents.collect(
            KeypadKeyCollector(
                batches = batches,
                ctx = ctx,
                onAllEntriesCleared = onAllEntriesCleared,
                onCheckBreakLimit = onCheckBreakLimit,
                onCommitSubmission = onCommitSubmission,
                displayEntries = displayEntries,
                activeFieldState = activeField,
                selectedKeywordState = selectedKeyword,
                numberInputState = numberInput,
                newAmountExpectedState = newAmountExpected,
                amountDigitsState = amountDigits,
                editingReverseState = editingReverse,
                reverseAmountDigitsState = reverseAmountDigits,
                isReverseState = isReverse,
                amountUseSlashState = amountUseSlash,
                totalAmountState = totalAmount,
                originalInputTextState = originalInputText,
            )
        )
    }

    /* ---------- UI ---------- */
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    KeypadScreenTitle(sessionLabel, subUserName)
                },
                actions = {
                    KeypadScreenActions(
                        displayEntries,
                        totalAmount,
                        batches,
                        onAllEntriesCleared,
                        onClose
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = primaryPurple)
            )
        }

    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(darkPurple)
        ) {
            // Remembered here so the scroll effect below and the LazyColumn share one scroll
            // position.
            val listState = rememberLazyListState()
            // show submission confirmation dialog
            val showSubmitDialog = remember { mutableStateOf(false) }

            // keep the latest entry in view
            LaunchedEffect(displayEntries.size) {
                // Guarded because scrolling to index -1 on an empty list is not a valid target.
                if (displayEntries.isNotEmpty()) {
                    // Keyed on the list size, so this runs after every add or remove; removing
                    // rows also scrolls to the last one.
                    listState.animateScrollToItem(displayEntries.size - 1)
                }
            }

            // entries box
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(8.dp)
                    .background(Color.White, RoundedCornerShape(8.dp))
            ) {
                // With no entries, a gray hint text is shown in place of the list.
                if (displayEntries.isEmpty()) {
                    Text(
                        "\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp),
                        color = Color.Gray
                    )
                } else {
                    // Bound to listState so the auto-scroll effect above moves this list.
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                    ) {
                        // EntryListContent is called to get a function, which is then applied to
                        // this LazyColumn's list scope so it can emit the rows.
                        EntryListContent(
                            displayEntries,
                            totalAmount,
                            onEntryRemoved,
                            batches
                        )(this)
                    }
                }
            }

            // totals + submit + back
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    IconButton(onClick = { }) {
                        AddIconContent(lightPurple)
                    }
                }
                // Shows the running total as an Int; it changes whenever totalAmount is written by
                // an entry or a removal.
                Text(
                    "\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = ${totalAmount.value}",
                    color = Color.White
                )
                // The button only opens the confirmation dialog; the dialog's confirm button
                // carries out the submission.
                Button(
                    onClick = { showSubmitDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = primaryPurple)
                ) {
                    KeypadScreenSubmitLabel()
                }
            }

            // Confirmation dialog for submit
            if (showSubmitDialog.value) {
                // Shown while showSubmitDialog is true; the outside tap, the cancel button and the
                // submit button each clear that flag to close it.
                AlertDialog(
                    onDismissRequest = { showSubmitDialog.value = false },
                    confirmButton = {
                       SubmitButton(
                           batches,
                           ctx,
                           onAllEntriesCleared,
                           onCheckBreakLimit,
                           onCommitSubmission,
                           showSubmitDialog
                       )
                    },
                    dismissButton = {
                       CancelButton(showSubmitDialog)
                    },
                    title = {
                       KeypadScreenDialogTitle()
                    },
                    text = {
                       KeypadScreenDialogText()
                    }
                )
            }

            //call keypad
            Keypad(
                onDigit = {
                    enterDigit(
                        it,
                        activeField,
                        selectedKeyword,
                        numberInput,
                        newAmountExpected,
                        amountDigits,
                        editingReverse,
                        reverseAmountDigits
                    )
                },
                onAction = {
                    handleKeypadAction(
                        it,
                        batches,
                        activeField,
                        numberInput,
                        editingReverse,
                        reverseAmountDigits,
                        amountDigits,
                        isReverse,
                        selectedKeyword,
                        amountUseSlash,
                        originalInputText,
                        displayEntries,
                        totalAmount,
                        newAmountExpected
                    )
                },
                showKeywords = showKeywords.value,
                onToggleKeywords = {
                    toggleKeywords(showKeywords)
                },
                onKeywordSelected = {
                    selectKeyword(
                        it,
                        selectedKeyword,
                        isReverse,
                        numberInput,
                        activeField,
                        amountDigits,
                        reverseAmountDigits,
                        editingReverse,
                        amountUseSlash,
                        newAmountExpected
                    )
                },
                onCollapseKeywords = {
                    hideKeywords(showKeywords)
                },
                numberText = numberInput.value,
                // amount digits followed by the reverse part, if any
                amountText = buildString {
                    // Builds the amount field text, for example amountDigits "100" and reverse
                    // "50" give "100R50", or "100/50" when amountUseSlash is set.
                    append(amountDigits.value)
                    // Reads as reverse-not-empty OR (editingReverse AND slash), because && binds
                    // tighter than ||; so "100/" with an empty reverse part shows while the slash
                    // part is being typed, and an empty "R" part shows nothing.
                    if (reverseAmountDigits.value.isNotEmpty() || editingReverse.value && amountUseSlash.value) {
                        append(if (amountUseSlash.value) "/" else "R")
                        append(reverseAmountDigits.value)
                    }
                },
                selectedKeyword = selectedKeyword.value,
                activeField = activeField.value,
                onSelectField = {
                    activeField.value = it
                },
                isReverse = isReverse.value,

                colors = KeypadColors(
                    darkPurple,
                    lightPurple,
                    primaryPurple,
                    redAccent,
                    orangeAccent,
                    Color.White
                )

            )
        }
    }
}

/**
 * Turns the current input into entries: it parses both amounts, expands the number text, appends
 * one Batch and its UiEntry rows, adds to the total, then resets the input. It only mutates the
 * holders it is given and shows nothing itself.
 */
fun processEnterOnAmount(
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
    // An empty or non-numeric amount becomes 0, as does one too large for Int, since toIntOrNull
    // returns null on overflow.
    val amt = amountDigits.value.toIntOrNull() ?: 0
    val rAmt = reverseAmountDigits.value.toIntOrNull() ?: 0

    // Empty pieces are dropped, so "12..34." gives ["12", "34"] and a lone "12." gives ["12"].
    val dotNumbers = numberInput.value.split(".").filter { it.isNotEmpty() }

    // With only one piece the else branch runs and uses the unsplit numberInput, so a trailing dot
    // stays in the text given to expandToEntries.
    if (dotNumbers.size > 1) {
        // Multiple numbers separated by dots
        val allExpanded = mutableListOf<Pair<String, Int>>()
        // The label is the numbers rejoined by dots plus the main amount, e.g. "12.34 100"; the
        // keyword and reverse amount are not part of it.
        val rawText = dotNumbers.joinToString(".") + " $amt"

        for (num in dotNumbers) {
            // Each dotted number is expanded with the same keyword and amounts, e.g. "12.34" with
            // the keyword "ရှေ့စီးရီး" and 100 gives 20 pairs, 10 per number.
            val expanded = expandToEntries(
                numberInput = num,
                selectedKeyword = selectedKeyword.value,
                amount = amt,
                reverseAmount = rAmt,
                isReverse = isReverse.value,
                useSlash = amountUseSlash.value
            )
            // Pairs from all numbers are merged into one list, so they end up in a single Batch.
            allExpanded.addAll(expanded)
        }

        // When no number expands, nothing is stored, but the input is still cleared below.
        if (allExpanded.isNotEmpty()) {
            // The Batch gets its own copy of the merged list, so later edits to allExpanded do not
            // reach it.
            val batch = Batch(rawText, allExpanded.toMutableList())
            batches.add(batch)
            allExpanded.forEach { (num, a) ->
                val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                // The uid mixes the clock with the number's hash and the amount; rows from the
                // same batch share batch.id, so they can be found through it.
                displayEntries.add(
                    UiEntry(num, a, uid, batch.id)
                )
                // Each pair's amount is added on its own, so 20 pairs at 100 raise the total by
                // 2000.
                totalAmount.value += a
            }
        }
    } else {
        // Single number
        val inputParts = mutableListOf<String>()
        
        // Add number input
        if (numberInput.value.isNotEmpty()) {
            // The number is taken as typed, dots and all, since this branch only runs when there
            // is at most one dotted piece.
            inputParts.add(numberInput.value)
        }
        
        // Add keyword if selected
        if (selectedKeyword.value != null) {
            // Safe to force-unwrap here, as the null check is on the line above and nothing writes
            // the state in between.
            inputParts.add(selectedKeyword.value!!)
        }
        
        // Add amount(s)
        if (isReverse.value) {
            // For reverse, show both amounts
            if (amt > 0) {
                // A zero main amount is left out of the label, but the "R" marker is always added
                // in reverse mode.
                inputParts.add(amt.toString())
            }
            // Example: number "123", reverse, amounts 100 and 50 give the label "123 100 R 50";
            // with no amounts it is "123 R".
            inputParts.add("R")
            if (rAmt > 0) {
                inputParts.add(rAmt.toString())
            }
        } else {
            // Regular amount
            if (amt > 0) {
                // Example: number "12", no keyword, amount 100 give "12 100".
                inputParts.add(amt.toString())
            }
        }
        
        // Join all parts with spaces to create original input text
        originalInputText.value = inputParts.joinToString(" ")
        
        // Same expansion as in the dotted branch, but fed with the whole number text.
        val expanded = expandToEntries(
            numberInput = numberInput.value,
            selectedKeyword = selectedKeyword.value,
            amount = amt,
            reverseAmount = rAmt,
            isReverse = isReverse.value,
            useSlash = amountUseSlash.value
        )
        
        // An empty expansion, e.g. a two-digit number with no keyword, leaves batches, rows and
        // total unchanged, but the input is still cleared.
        if (expanded.isNotEmpty()) {
            // The label is the text just stored in originalInputText, so that state and this Batch
            // agree.
            val batch = Batch(originalInputText.value, expanded.toMutableList())
            batches.add(batch)
            expanded.forEach { (num, a) ->
                val uid = System.nanoTime() xor num.hashCode().toLong() xor a.toLong()
                displayEntries.add(
                    UiEntry(num, a, uid, batch.id)
                )
                // Example: "123" in reverse with 100 and 50 adds 100 + 5 × 50 = 350 to the total.
                totalAmount.value += a
            }
        }
    }

    // ---- CLEAR INPUTS AFTER ENTER ----
    numberInput.value = ""                 // clear typed number  
    // amountDigits is not cleared here; only this flag is raised, so the previous amount stays
    // visible in the amount field.
    newAmountExpected.value = true          // expect a new amount next
    reverseAmountDigits.value = ""         // clear reverse amount
    isReverse.value = false                // reset reverse mode
    // Resetting the field means the next typed digit goes into the number, whatever field was
    // active before.
    activeField.value = ActiveField.Number // back to number mode
    selectedKeyword.value = null           // reset keyword
    editingReverse.value = false           // reset reverse editing mode
    amountUseSlash.value = false           // reset slash flag
}

// Builds the (number, amount) entries for the entered number and the selected keyword.
internal fun expandToEntries(
    numberInput: String,
    selectedKeyword: String?,
    amount: Int,
    reverseAmount: Int,
    isReverse: Boolean,
    useSlash: Boolean
): List<Pair<String, Int>> {
    val results = mutableListOf<Pair<String, Int>>()
    // Nothing is produced only when both amounts are zero or negative; if the main amount is 0 and
    // the reverse amount is positive, keyword branches still add pairs with amount 0.
    if (amount <= 0 && reverseAmount <= 0) return results

    // Without a keyword, only a number of exactly three characters yields entries, and only when
    // the main amount is positive.
    if (selectedKeyword == null) {
        // Default behavior when no keyword is chosen
        if (isReverse && numberInput.length == 3 && amount > 0) {
            // The set removes repeated orderings, so "123" gives 6 strings, "112" gives 3 and
            // "111" gives 1.
            val perms = permutations(numberInput.toList()).map { it.joinToString("") }.toSet()
            // If reverse has its own amount, apply original at full amount and others at reverse amount; otherwise all get amount
            if (reverseAmount > 0) {
                // Example: "123" with 100 and 50 gives 123→100 and the five other orderings →50
                // each.
                perms.forEach { s -> results.add(s to (if (s == numberInput) amount else reverseAmount)) }
            } else {
                perms.forEach { s -> results.add(s to amount) }
            }
        } else if (numberInput.length == 3 && amount > 0) {
            // Here a two- or four-character number yields nothing, even with an amount.
            results.add(numberInput to amount)
        }
        return results
    }

    // Keywords are matched by exact string, so the text passed to onKeywordSelected must equal one
    // of these labels or the else branch runs.
    when (selectedKeyword) {
        // Transform a 2-digit number into all 3-digit by prefixing digits 0-9
        "ရှေ့စီးရီး" -> {
            // Any other length yields nothing, e.g. "12" gives 012 through 912, ten entries.
            if (numberInput.length == 2) {
                for (d in 0..9) {
                    results.add("$d$numberInput" to amount)
                }
            }
        }
        // All two-digit doubles
        "အပူးစုံ" -> {
            // Ignores the typed number and always gives ten pairs, 00 through 99.
            for (d in 0..9) {
                results.add("$d$d" to amount)
            }
        }
        // All triplets with two identical digits and third distinct
        "ရှေ့ပူး" -> {
            // Ten leading digits times nine different third digits give 90 entries, e.g. 001
            // through 998.
            for (d in 0..9) {
                for (x in 0..9) {
                    if (x == d) continue
                    results.add("$d$d$x" to amount)
                }
            }
        }
        // Two-digit numbers pairing the last digit with each odd digit, in both orders
        "မရှေ့နောက်" -> {
            // Only the final character counts, and it must be a digit; an empty or non-digit end
            // returns what is already collected, which is nothing.
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            // Five odd digits in two orders give ten pairs; with last digit 3, "33" appears twice.
            oddDigits.forEach { odd ->
                // number: firstDigit(odd) + last(lastDigit)
                results.add("$odd$lastDigit" to amount)
                // number: first(lastDigit) + last(odd)
                results.add("$lastDigit$odd" to amount)
            }
        }
        // Transform a 2-digit number into all 3-digit by appending digits 0-9
        "နောက်စီးရီး" -> {
            // Example: "12" gives 120 through 129.
            if (numberInput.length == 2) {
                for (d in 0..9) {
                    results.add("$numberInput$d" to amount)
                }
            }
        }
        "လယ်စီးရီး" -> {
            // For each two-digit input, create pattern a<d><b> for d in 0..9
            if (numberInput.length == 2) {
                // Example: "12" gives 102, 112, … 192, the new digit going in the middle.
                val a = numberInput[0]
                val b = numberInput[1]
                for (d in 0..9) {
                    results.add("$a$d$b" to amount)
                }
            }
        }
        // Each odd digit followed by the last digit
        "မရှေ့ကပ်" -> {
            // Example: last digit 4 gives 14, 34, 54, 74 and 94.
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            oddDigits.forEach { odd ->
                results.add("$odd$lastDigit" to amount)
            }
        }
        // Consecutive digit pairs in both orders
        "ညီကို" -> {
            // Ten ascending and ten descending neighbour pairs, wrapping between 9 and 0, for
            // twenty entries.
            val pairs = listOf("01","12","23","34","45","56","67","78","89","90","10","21","32","43","54","65","76","87","98","09")
            pairs.forEach { results.add(it to amount) }
        }
        // All three-digit numbers ending with the last entered digit
        "နောက်" -> {
            // Non-digits such as dots or slashes are filtered out first, so the last real digit is
            // used even if the text ends in a symbol.
            val digits = numberInput.filter { it.isDigit() }
            val last = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastInt = last.digitToInt()
            // Padding keeps the prefix at two digits, so digit 5 gives 005, 015, … 995, one
            // hundred entries.
            for (i in 0..99) {
                val prefix = i.toString().padStart(2, '0')
                results.add("$prefix$lastInt" to amount)
            }
        }
        // Three-digit from digits that sum to last digit (mod 10)
        "ဘရိတ်" -> {
            // Non-digits are filtered first, so only the last digit typed matters.
            val digits = numberInput.filter { it.isDigit() }
            val last = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastInt = last.digitToInt()
            for (i in 0..999) {
                val s = i.toString().padStart(3, '0')
                // For each of the 100 two-digit prefixes exactly one third digit makes the sum
                // match, so every digit yields 100 numbers; e.g. for 7, 007, 016 and 160 match.
                if (s.sumOf { ch -> ch.digitToInt() } % 10 == lastInt) {
                    results.add(s to amount)
                }
            }
        }
        // The last digit followed by each odd digit
        "မနောက်ကပ်" -> {
            // Example: last digit 2 gives 21, 23, 25, 27 and 29.
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val oddDigits = listOf('1','3','5','7','9')
            oddDigits.forEach { odd ->
                // last + odd
                results.add(("$lastDigit$odd") to amount)
            }
        }
        // Two-digit numbers pairing the last digit with each even digit, in both orders
        "စုံရှေ့နုတ်" -> {
            // Five even digits in both orders give ten pairs; an even last digit such as 4 gives
            // "44" twice.
            val lastDigit = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            val evenDigits = listOf('0','2','4','6','8')
            evenDigits.forEach { even ->
                results.add(("$even$lastDigit") to amount)
                results.add(("$lastDigit$even") to amount)
            }
        }
        // All three-digit numbers containing the last entered digit
        "အပါ" -> {
            // Uses the raw last character, so text ending in a non-digit returns nothing.
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (i in 0..999) {
                val s = i.toString().padStart(3, '0')
                // Of the 1000 three-digit strings, 1000 − 9³ = 271 contain any given digit, so
                // this adds 271 entries.
                if (last in s) {
                    results.add(s to amount)
                }
            }
        }
        // Even digit followed by odd digit
        "စုံမ" -> {
            // Five by five gives 25 pairs, 01 through 89.
            for (a in listOf('0','2','4','6','8')) {
                for (b in listOf('1','3','5','7','9')) {
                    results.add("$a$b" to amount)
                }
            }
        }
        // Odd digit followed by even digit
        "မစုံ" -> {
            // Five by five gives 25 pairs, 10 through 98.
            for (a in listOf('1','3','5','7','9')) {
                for (b in listOf('0','2','4','6','8')) {
                    results.add("$a$b" to amount)
                }
            }
        }
        // Odd doubles
        "မပူး" -> {
            // Gives 11, 33, 55, 77 and 99.
            for (d in listOf('1','3','5','7','9')) {
                results.add("$d$d" to amount)
            }
        }
        // All pairs of odd digits (doubles included)
        "မမ" -> {
            // 25 pairs from 11 to 99, doubles included.
            val odds = listOf('1','3','5','7','9')
            for (a in odds) for (b in odds) {
                results.add("$a$b" to amount)
            }
        }
        // Consecutive digit pairs, ascending
        "ညီ" -> {
            // Ten pairs; 90 closes the wrap from 9 to 0.
            val seq = listOf("01","12","23","34","45","56","67","78","89","90")
            seq.forEach { results.add(it to amount) }
        }
        // Consecutive digit pairs, descending
        "ကို" -> {
            // The reverse of each pair in the list above.
            val seq = listOf("10","21","32","43","54","65","76","87","98","09")
            seq.forEach { results.add(it to amount) }
        }
        // All ordered pairs of distinct entered digits
        "ခွေ" -> {
            // Repeated digits count once because of toSet, so "1213" gives the six ordered pairs
            // of 1, 2 and 3.
            val digits = numberInput.filter { it.isDigit() }.toSet()
            for (a in digits) {
                for (b in digits) {
                    if (a == b) continue
                    results.add("$a$b" to amount)
                }
            }
        }
        // All three-digit numbers with the last entered digit in the middle
        "လယ်" -> {
            // The last digit present is used, even when non-digits follow it.
            val digits = numberInput.filter { it.isDigit() }
            val lastDigit = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val lastAdded = lastDigit.digitToInt()
            // Gives 100 entries; digit 5 yields 050, 051, … 959.
            for (j in 0..99) {
                val pair = j.toString().padStart(2, '0') // first,last
                val first = pair[0]
                val last = pair[1]
                results.add("$first$lastAdded$last" to amount) // first + lastAdded + last
            }
        }
        // Three-digit numbers x y x with distinct x and y
        "အခွ" -> {
            // Ten outer digits times nine different middle digits give 90 entries, e.g. 010 and
            // 989.
            for (x in 0..9) for (y in 0..9) {
                if (y == x) continue
                results.add("$x$y$x" to amount)
            }
        }
        // All three-digit numbers starting with the last entered digit
        "ထိပ်" -> {
            // Although named first, the digit taken is the last digit present in the text.
            val digits = numberInput.filter { it.isDigit() }
            val first = digits.lastOrNull()?.takeIf { it.isDigit() } ?: return results
            val firstInt = first.digitToInt()
            // Gives 100 entries; digit 3 yields 300 through 399.
            for (i in 0..99) {
                val suffix = i.toString().padStart(2, '0')
                results.add("$firstInt$suffix" to amount)
            }
        }
        // Fixed list of pairs
        "ပါဝါ" -> {
            // A fixed list of ten pairs, independent of the typed number.
            val pairs = listOf("05","16","27","38","49","50","61","72","83","94")
            pairs.forEach { results.add(it to amount) }
        }
        // Pairs combining digits left and right of '/', in both orders
        "အကပ်" -> {
            // Needs exactly one slash; "12/34" splits into digit sets {1, 2} and {3, 4}.
            val parts = numberInput.split('/')
            if (parts.size == 2) {
                val a = parts[0].filter { it.isDigit() }.toSet()
                val b = parts[1].filter { it.isDigit() }.toSet()
                if (a.isNotEmpty() && b.isNotEmpty()) {
                    // Each cross pair is added in both orders, so "12/34" gives 8 entries; a digit
                    // on both sides adds its double only once.
                    for (x in a) for (y in b) {
                        if (x != y) {
                            results.add("$x$y" to amount)
                            results.add("$y$x" to amount)
                        } else {
                            results.add(("$x$y") to amount)
                        }
                    }
                }
            }
        }
        "နောက်ပူး" -> {
            // The double digit sits at the end, so there are 90 entries, e.g. 100 and 899.
            for (d in 0..9) for (x in 0..9) {
                if (x == d) continue
                results.add("$x$d$d" to amount)
            }
        }
        "ခွေပူး" -> {
            // Every ordered pair of distinct typed digits including doubles, so "123" gives 9
            // entries.
            val chars = numberInput.filter { it.isDigit() }.toSet()
            for (a in chars) for (b in chars) {
                results.add("$a$b" to amount)
            }
        }
        "စုံရှေ့နောက်" -> {
            // Even digit before and after the last digit; an even last digit gives its double
            // twice.
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$x$last") to amount)
                results.add(("$last$x") to amount)
            }
        }
        "စုံစုံ" -> {
            // 25 pairs of even digits, 00 through 88.
            for (a in listOf('0','2','4','6','8')) for (b in listOf('0','2','4','6','8')) {
                results.add("$a$b" to amount)
            }
        }
        "စုံပူး" -> {
            // Gives 00, 22, 44, 66 and 88.
            for (d in listOf('0','2','4','6','8')) {
                results.add(("$d$d") to amount)
            }
        }
        "ထွိုင်" -> {
            // Ten triples, 000 through 999.
            for (d in 0..9) {
                results.add("$d$d$d" to amount)
            }
        }
        "နက္ခတ်" -> {
            // A fixed list of ten pairs, independent of the typed number.
            val pairs = listOf("07","18","24","35","42","53","69","70","81","96")
            pairs.forEach { results.add(it to amount) }
        }
        "စုံနောက်ကပ်" -> {
            // The last digit first and each even digit second, five entries.
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$last$x") to amount)
            }
        }
        "စုံရှေ့ကပ်" -> {
            // Each even digit first and the last digit second, five entries.
            val last = numberInput.takeLast(1).firstOrNull()?.takeIf { it.isDigit() } ?: return results
            for (x in listOf('0','2','4','6','8')) {
                results.add(("$x$last") to amount)
            }
        }
        "ရာပြည်." -> {
            // Nine entries, 100 through 900; the typed number is ignored.
            for (b in 1..9) {
                results.add("${b}00" to amount)
            }
        }
        else -> {
            // Fallback: keep two-digit as-is; otherwise no expansions
            if (numberInput.length == 2 && amount > 0) {
                // An unknown keyword keeps a two-character number unchanged at the main amount;
                // any other length gives nothing.
                results.add(numberInput to amount)
            }
        }
    }
    return results
}

/**
 * Builds every ordering by taking each element in turn, permuting the rest and appending the taken
 * element; returning a set folds duplicate orderings from repeated elements.
 */
private fun <T> permutations(list: Collection<T>): Set<List<T>> {
    // The base case gives one empty ordering, so a one-element list yields exactly one ordering of
    // itself.
    if (list.isEmpty()) return setOf(emptyList())
    val result = mutableSetOf<List<T>>()
    for (i in list.indices) {
        val elem = list.elementAt(i)
        // minus removes only the first matching element, so with repeats both copies give the same
        // rest and the set absorbs the duplicate results.
        val rest = list.minus(elem)
        for (perm in permutations(rest)) {
            result.add(perm + elem)
        }
    }
    return result
}

/**
 * Stateless keypad view: it shows the number, keyword and amount fields from its parameters and
 * reports every press through the callbacks, leaving all state changes to the caller.
 */
@Composable
@OptIn(ExperimentalFoundationApi::class)
fun Keypad(
    onDigit: (String) -> Unit,
    onAction: (String) -> Unit,
    showKeywords: Boolean,
    onToggleKeywords: () -> Unit,
    onKeywordSelected: (String) -> Unit,
    onCollapseKeywords: () -> Unit,
    numberText: String,
    amountText: String,
    selectedKeyword: String?,
    activeField: ActiveField,
    onSelectField: (ActiveField) -> Unit,
    isReverse: Boolean,
    colors: KeypadColors,
) {
    val view = LocalView.current
    // A single tone generator on the music stream at volume 70 (range 0–100), remembered so
    // recompositions reuse it.
    val toneGen = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }
    // Releases the generator's native resources when the keypad leaves composition; the remembered
    // click lambda must not run after that.
    DisposableEffect(Unit) { onDispose { toneGen.release() } }
    // Click feedback: system click sound plus a short beep; failures are ignored.
    val playClick = remember {
        {
            try {
                view.playSoundEffect(SoundEffectConstants.CLICK)
            } catch (e: Throwable) {
            }
            try {
                toneGen.startTone(ToneGenerator.TONE_PROP_BEEP, 20)
            } catch (e: Throwable) {
            }
            // startTone returns Boolean, so without this the lambda's type would widen to () ->
            // Any; ending on Unit keeps it a () -> Unit for onClickSound.
            Unit
        }
    }
    // These labels go straight to onKeywordSelected, so they must match the strings
    // expandToEntries compares against.
    val keywordButtonsRow1 = listOf("ရှေ့စီးရီး", "လယ်စီးရီး", "နောက်စီးရီး", "ဘရိတ်", "ထွိုင်")
    val keywordButtonsRow2 = listOf("ထိပ်", "လယ်", "နောက်", "အပါ", "ရာပြည်.")

    Column(
        modifier = Modifier
            .background(colors.background)
            .padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping the box only switches the active field; the red border marks which field
            // digits go into.
            Surface(
                modifier = Modifier.weight(1f).combinedClickable(onClick = { onSelectField(ActiveField.Number) }),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                tonalElevation = 2.dp,
                border = BorderStroke(1.dp, if (activeField == ActiveField.Number) Color.Red else Color.Black)
            ) {
                Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
                    Text(text = if (numberText.isEmpty()) "ဂဏန်း" else numberText, color = Color.Black, fontSize = 14.sp)
                }
            }

            // Reverse mode takes display priority over a selected keyword; with neither, a default
            // label shows.
            Surface(
                modifier = Modifier.weight(0.8f),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                tonalElevation = 2.dp
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
                    val keywordDisplay = when {
                        isReverse -> "R"
                        selectedKeyword != null -> selectedKeyword
                        else -> "ဒဲ့"
                    }
                    Text(text = keywordDisplay, color = Color.Black, fontSize = 12.sp)
                }
            }

            // Same as the number box: a tap makes the amount field active.
            Surface(
                modifier = Modifier.weight(1f).combinedClickable(onClick = { onSelectField(ActiveField.Amount) }),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                tonalElevation = 2.dp,
                border = BorderStroke(1.dp, if (activeField == ActiveField.Amount) Color.Red else Color.Black)
            ) {
                Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
                    // An empty amount shows "0" but the state stays empty until digits are typed.
                    Text(text = if (amountText.isEmpty()) "0" else amountText, color = Color.Black, fontSize = 14.sp)
                }
            }
        }

        KeypadRow(keywordButtonsRow1, { onKeywordSelected(it) }, playClick, colors)
        KeypadRow(keywordButtonsRow2, { onKeywordSelected(it) }, playClick, colors)

        // One modifier value shared by every grid key, so all keys get equal width and a 1.4
        // width-to-height ratio.
        val btnModifier = Modifier.weight(1f).aspectRatio(1.4f)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Keyword keys in the grid go through onKeywordSelected, not onAction.
            KeypadButton("ရှေ့ပူး", btnModifier, onAction = { onKeywordSelected("ရှေ့ပူး") }, onClickSound = playClick, colors = colors)
            KeypadButton("1", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("2", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("3", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            // Sends the fixed code "R" to the action handler, styled as an action key.
            KeypadButton("R", btnModifier, onAction = { onAction("R") }, onClickSound = playClick, colors = colors, isAction = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("နောက်ပူး", btnModifier, onAction = { onKeywordSelected("နောက်ပူး") }, onClickSound = playClick, colors = colors)
            KeypadButton("4", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("5", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("6", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            // Passes the handler itself, so it receives the key text "/" as its code.
            KeypadButton("/", btnModifier, onAction = onAction, onClickSound = playClick, colors = colors, isAction = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("အခွ", btnModifier, onAction = { onKeywordSelected("အခွ") }, onClickSound = playClick, colors = colors)
            KeypadButton("7", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("8", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("9", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            // A tap sends "DELETE" and a long press sends "DELETE_ALL", the same codes as the key
            // below.
            KeypadButton("ရှင်းပါ", btnModifier, onAction = { onAction("DELETE") }, onLongAction = { onAction("DELETE_ALL") }, isAction = true, onClickSound = playClick, colors = colors)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("ဖျက်", btnModifier, onAction = { onAction("DELETE") }, onLongAction = { onAction("DELETE_ALL") }, containerColor = colors.clearButton, onClickSound = playClick, colors = colors)
            KeypadButton("0", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            // Multi-zero keys pass "00" and "000" as one string, so the digit handler gets them
            // whole.
            KeypadButton("00", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            KeypadButton("000", btnModifier, onAction = onDigit, onClickSound = playClick, colors = colors)
            // Sends "OK" with the OK colour; handling is left to onAction.
            KeypadButton("OK", btnModifier, onAction = { onAction("OK") }, containerColor = colors.okButton, onClickSound = playClick, colors = colors)
        }
    }
}

/**
 * Lays out a row of equal-width round keys 36 dp high that all share one handler, which receives
 * the key's text.
 */
@Composable
fun KeypadRow(
    buttons: List<String>,
    onAction: (String) -> Unit,
    onClickSound: () -> Unit,
    colors: KeypadColors
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each label becomes a key that passes its own text, so one handler tells the keys apart
        // by text alone.
        buttons.forEach { action ->
            KeypadButton(
                text = action,
                modifier = Modifier
                    .weight(1f)
                    .height(36.dp),
                onAction = onAction,
                shape = CircleShape,
                onClickSound = onClickSound,
                colors = colors
            )
        }
    }
}

// Draws one keypad key and handles its tap and long press.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun RowScope.KeypadButton(
    text: String,
    modifier: Modifier = Modifier,
    onAction: (String) -> Unit,
    onLongAction: (() -> Unit)? = null,
    containerColor: Color? = null,
    contentColor: Color? = null,
    shape: Shape = RoundedCornerShape(8.dp),
    onClickSound: (() -> Unit)? = null,
    colors: KeypadColors,
    isAction: Boolean = false
) {
    val view = LocalView.current
    // An explicit containerColor wins; otherwise action keys and plain keys take their colours
    // from the palette.
    val buttonColor = containerColor ?: if (isAction) colors.actionButton else colors.button
    // A tap plays the key click, then the optional extra sound, then calls onAction with the key
    // text; a long press calls only onLongAction and plays nothing.
    Surface(
        modifier = modifier
            .combinedClickable(
                onLongClick = onLongAction,
                onClick = {
                    // The system click sound is best effort; failures are ignored.
                    try { view.playSoundEffect(AudioManager.FX_KEY_CLICK) } catch (_: Throwable) {}
                    onClickSound?.invoke()
                    onAction(text)
                }
            ),
        shape = shape,
        color = buttonColor,
        contentColor = contentColor ?: colors.text
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = text,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp
            )
        }
    }
}

/**
 * Splits the entries through CloseNumberStore into allowed and closed ones in its callback, then
 * either stops, asks the user, or goes straight to the limit check and submission.
 */
fun validateAndSubmitAllEntries(
  ctx: android.content.Context,
  allEntries: List<CloseNumberStore.Entry>,
  onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
  date: String,
  timeOfDay: String,
  onCommitSubmission: (List<Batch>, String, String) -> Unit
) {
  // All later steps run inside this callback, so nothing is submitted until the store reports
  // back.
  CloseNumberStore.checkEntriesForClosedNumbers(ctx, allEntries) { allowedEntries, closedEntries ->
    if (closedEntries.isNotEmpty()) {
      // Duplicates are dropped so each closed number is listed once, e.g. "12, 34".
      val closedNumbers = closedEntries.map { it.number }.distinct().joinToString(", ")
      
      // When every entry is closed, only an information dialog is shown and nothing is submitted.
      if (allowedEntries.isEmpty()) {
        // All entries are closed - show error and don't submit
        androidx.appcompat.app.AlertDialog.Builder(ctx)
          .setTitle("ပိတ်ဂဏန်း")
          .setMessage("$closedNumbers သည် ပိတ်ဂဏန်းဖြစ်လို့ မရပါ")
          .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
          .setCancelable(false)
          .show()
      } else {
        // Some entries are closed - ask if user wants to submit remaining entries
        androidx.appcompat.app.AlertDialog.Builder(ctx)
          .setTitle("ပိတ်ဂဏန်း တွေ့ရှိပါသည်")
          .setMessage("ပိတ်ဂဏန်း: $closedNumbers\n\nကျန်ရှိသော ဂဏန်းများကို ဆက်တင်လိုပါသလား?")
          .setPositiveButton("ဆက်တင်မယ်") { dialog, _ ->
            dialog.dismiss()
            // Submit only non-closed entries
            checkBreakLimitsAndSubmit(ctx, allowedEntries, onCheckBreakLimit, date, timeOfDay, onCommitSubmission)
          }
          .setNegativeButton("မတင်ပါ") { dialog, _ -> dialog.dismiss() }
          .setCancelable(false)
          .show()
      }
    } else {
      // No closed numbers - proceed with all entries
      checkBreakLimitsAndSubmit(ctx, allowedEntries, onCheckBreakLimit, date, timeOfDay, onCommitSubmission)
    }
  }
}

// Helper function to check break limits and submit
private fun checkBreakLimitsAndSubmit(
  ctx: android.content.Context,
  entries: List<CloseNumberStore.Entry>,
  onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
  date: String,
  timeOfDay: String,
  onCommitSubmission: (List<Batch>, String, String) -> Unit
) {
  // With no limit checker, all entries are committed as one batch; an empty list commits nothing.
  if (onCheckBreakLimit == null || entries.isEmpty()) {
    // No limit check - just submit
    if (entries.isNotEmpty()) {
      // Entries become a single Batch labelled "submit" holding each number with its amount.
      onCommitSubmission(listOf(Batch("submit", entries.map { it.number to it.amount }.toMutableList())), date, timeOfDay)
    }
    return
  }
  
  // Check break limits
  val remainingEntries = entries.toMutableList()
  // Entries that passed with their full requested amount.
  val approvedEntries = mutableListOf<Pair<String, Int>>()
  // Entries that can only get part of the amount; the third value is what is still available.
  val limitExceededEntries = mutableListOf<Triple<String, Int, Int>>() // number, requestedAmt, availableAmt
  // Entries with nothing left to give, kept only for the message.
  val limitFullEntries = mutableListOf<Pair<String, Int>>() // number, requestedAmt
  
  // Checks one entry per call; the limit callback calls it again, so entries are checked strictly
  // in list order and the summary runs only after the last reply.
  fun processNext() {
    // The summary step; if the limit checker never calls back for some entry, this is never
    // reached and nothing is submitted.
    if (remainingEntries.isEmpty()) {
      // All entries checked - show results and submit
      if (limitFullEntries.isEmpty() && limitExceededEntries.isEmpty()) {
        // All entries OK - submit
        if (approvedEntries.isNotEmpty()) {
          onCommitSubmission(listOf(Batch("submit", approvedEntries.toMutableList())), date, timeOfDay)
        }
      } else {
        // Show message for limit violations
        val messages = mutableListOf<String>()
        
        if (limitFullEntries.isNotEmpty()) {
          limitFullEntries.forEach { (number, amt) ->
            messages.add("$number ($amt Ks) - Limit ပြည့်")
          }
        }
        
        if (limitExceededEntries.isNotEmpty()) {
          limitExceededEntries.forEach { (number, reqAmt, availAmt) ->
            messages.add("$number : $availAmt Ks ပဲရပါမယ်")
          }
        }
        
        // Partial entries take priority: one dialog lists both full and partial entries, and
        // confirming submits approved entries plus the partial ones at their available amounts,
        // dropping full ones.
        if (limitExceededEntries.isNotEmpty()) {
          // Some entries have partial amounts - ask if user wants to proceed with reduced amounts
          androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("ဘရိတ် စစ်ဆေးမှု")
            .setMessage(messages.joinToString("\n") + "\n\nပြင်ဆင်ထားသော ပမာဏဖြင့် တင်လိုပါသလား?")
            .setPositiveButton("ယူပြီးတင်မယ်") { dialog, _ ->
              dialog.dismiss()
              // Add partial entries to approved list
              limitExceededEntries.forEach { (number, _, availAmt) ->
                approvedEntries.add(number to availAmt)
              }
              // Can only be false if there were no partial entries, which this branch has ruled
              // out.
              if (approvedEntries.isNotEmpty()) {
                onCommitSubmission(listOf(Batch("submit", approvedEntries.toMutableList())), date, timeOfDay)
              }
            }
            .setNegativeButton("မတင်ပါ") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
        } else if (approvedEntries.isNotEmpty()) {
          // Some entries are full - ask if user wants to proceed with approved entries
          androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("ဘရိတ် စစ်ဆေးမှု")
            .setMessage(messages.joinToString("\n") + "\n\nကျန်ရှိသော ဂဏန်းများကို တင်လိုပါသလား?")
            .setPositiveButton("တင်မယ်") { dialog, _ ->
              dialog.dismiss()
              // Only the fully approved entries are submitted; entries with no limit left are
              // dropped.
              onCommitSubmission(listOf(Batch("submit", approvedEntries.toMutableList())), date, timeOfDay)
            }
            .setNegativeButton("မတင်ပါ") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
        } else {
          // All entries full - show error
          androidx.appcompat.app.AlertDialog.Builder(ctx)
            .setTitle("ဘရိတ် Limit ပြည့်နေသည်")
            .setMessage(messages.joinToString("\n"))
            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
            .setCancelable(false)
            .show()
        }
      }
      return
    }
    
    // Removing from the front keeps the order of checks the same as the input order.
    val entry = remainingEntries.removeAt(0)
    
    // Check break limit for this entry
    onCheckBreakLimit(entry.number, entry.amount) { allowed, availableBreakAmt, _, showConfirmDialog ->
      when {
        // The ignored String in the reply is not used in any decision.
        !allowed && availableBreakAmt == 0 -> {
          // Limit full - 0 amount available
          limitFullEntries.add(entry.number to entry.amount)
          processNext()
        }
        // Example: 500 requested, reply (false, 200, _, true) records 200 as available; if
        // showConfirmDialog is false, the entry falls through to full approval.
        showConfirmDialog && availableBreakAmt < entry.amount -> {
          // Partial amount available
          limitExceededEntries.add(Triple(entry.number, entry.amount, availableBreakAmt))
          processNext()
        }
        else -> {
          // Full amount allowed
          approvedEntries.add(entry.number to entry.amount)
          // Any reply matching neither case approves the full requested amount, including a
          // disallowed reply with some amount left and no confirm flag.
          processNext()
        }
      }
    }
  }
  
  // Start processing
  processNext()
}

// ======== Preview ========
@Preview(name = "Keypad Screen", showBackground = true, widthDp = 360, heightDp = 780)
@Composable
fun KeypadScreenPreview() {
  // The preview passes a null limit checker and a no-op commit, so no external services are
  // reached.
  MaterialTheme {
    KeypadScreen(
      subUserName = "",
      appState = AppState(),
      onClose = {},
      onCommitSubmission = { _, _, _ -> /* noop in preview */ },
      onCheckBreakLimit = null
    )
  }
}
