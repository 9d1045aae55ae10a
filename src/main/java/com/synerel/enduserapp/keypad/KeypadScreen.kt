package com.synerel.enduserapp.keypad

import android.view.KeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.synerel.enduserapp.ledger.AppState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/**
 * TopAppBar is still an experimental Material 3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KeypadScreen(
    commissionName: String,
    sessionName: String = "",   // optional label in the title
    appState: AppState,
    onClose: () -> Unit,
    onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)? = null,
    onEntryRemoved: ((String, Int) -> Unit)? = null,
    onAllEntriesCleared: (() -> Unit)? = null,
    onCommitSubmission: (List<Batch>, String, String) -> Unit = { _, _, _ -> },
    externalKeyEvents: Flow<KeyEvent> = emptyFlow()
) {
    val ctx = LocalContext.current
    // Wraps the optional session label in parentheses for the title, for example "A" becomes
    // "(A)". It is empty when no session name is given.
    val commissionId = if (sessionName.isNotEmpty()) "($sessionName)" else ""

    // Plain remember keeps all of this input state across recomposition only. A configuration
    // change such as rotation resets it to these initial values.
    val numberInput = remember { mutableStateOf("") }
    val amountDigits = remember { mutableStateOf("") }
    val reverseAmountDigits = remember { mutableStateOf("") }
    // Snapshot state lists, so adding or removing an entry recomposes the list, the total and the
    // scroll effect without reassigning the list.
    val displayEntries = remember { mutableStateListOf<UiEntry>() }
    // Running total shown in the bottom bar. It starts at zero on each entry to the screen.
    val totalAmount = remember { mutableStateOf(0) }

    val showKeywords = remember { mutableStateOf(false) }
    val selectedKeyword = remember { mutableStateOf<String?>(null) }

    // Typing starts in the number field. The keypad can switch fields through onField.
    val activeField = remember { mutableStateOf(ActiveField.Number) }
    val isReverse = remember { mutableStateOf(false) }

    val editingReverse = remember { mutableStateOf(false) }
    val amountUseSlash = remember { mutableStateOf(false) }
    val newAmountExpected = remember { mutableStateOf(true) }
    val originalInputText = remember { mutableStateOf("") }

    // The same batches list goes to the key handler, the entries list, the confirm button and the
    // keypad enter handler, so all of them see one shared set of batches.
    val batches = remember { mutableStateListOf<Batch>() }

    val primaryPurple = Color(0xFF4D2C91)
    val lightPurple = Color(0xFF6F42C1)
    val darkPurple = Color(0xFF311B92)
    val orangeAccent = Color(0xFFFB8C00)
    val redAccent = Color(0xFFE53935)

    val dialogVisible = remember { mutableStateOf(false) }

    /* ---------- external typing ---------- */
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this effect starts once and is not restarted on recomposition. The
        // KeyHandler keeps the callbacks passed at first composition even if the caller later
        // passes new lambdas. The state holders it gets are remembered, so both paths mutate the
        // same objects. Collection stops when the screen leaves composition, and the default
        // emptyFlow completes at once.
        externalKeyEvents.collect(
            KeyHandler(
                batches,
                ctx,
                onAllEntriesCleared,
                onCheckBreakLimit,
                onCommitSubmission,
                displayEntries,
                activeField,
                selectedKeyword,
                numberInput,
                newAmountExpected,
                amountDigits,
                editingReverse,
                reverseAmountDigits,
                isReverse,
                amountUseSlash,
                totalAmount,
                originalInputText,
            )
        )
    }

    /* ---------- UI ---------- */
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    KeypadScreenTitle(commissionId, commissionName)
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
            // Remembered outside the empty/non-empty branch, so the scroll position survives the
            // list being swapped out for the placeholder and back.
            val listState = rememberLazyListState()
            // show submission confirmation dialog
            val showSubmitDialog = remember { mutableStateOf(false) }

            // keep the latest entry in view
            LaunchedEffect(displayEntries.size) {
                // Keyed on size, so only adds and removes scroll, not edits in place. The guard
                // avoids scrolling to index -1 once the last entry is removed.
                if (displayEntries.isNotEmpty()) {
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
                // The placeholder replaces the LazyColumn entirely when there are no entries, so
                // listState is unused until the first entry.
                if (displayEntries.isEmpty()) {
                    Text(
                        "\u1005\u102c\u101b\u1004\u103a\u1038\u1011\u100a\u1037\u103a\u101b\u1014\u103a...",
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(8.dp),
                        color = Color.Gray
                    )
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                    ) {
                        KeypadScreenEntries(
                            displayEntries,
                            totalAmount,
                            onEntryRemoved,
                            batches
                        )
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
                        KeypadScreenIcon(lightPurple)
                    }
                }
                Text(
                    "\u1005\u102f\u1005\u102f\u1015\u1031\u102b\u1004\u103a\u1038 = ${totalAmount.value}",
                    color = Color.White
                )
                // Submit only opens the confirmation dialog; nothing is committed until the
                // dialog's confirm button runs.
                Button(
                    onClick = { showSubmitDialog.value = true },
                    colors = ButtonDefaults.buttonColors(containerColor = primaryPurple)
                ) {
                    KeypadScreenSubmitLabel()
                }
            }

            // Confirmation dialog for submit
            if (showSubmitDialog.value) {
                // The dialog stays up while showSubmitDialog is true. A back press or outside tap
                // clears it through onDismissRequest.
                AlertDialog(
                    onDismissRequest = { showSubmitDialog.value = false },
                    confirmButton = {
                       KeypadScreenConfirm(
                           batches,
                           ctx,
                           onAllEntriesCleared,
                           onCheckBreakLimit,
                           onCommitSubmission,
                           showSubmitDialog
                       )
                    },
                    dismissButton = {
                       KeypadScreenDismiss(showSubmitDialog)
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
                    KeypadScreenDigit(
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
                onEnter = {
                    KeypadScreenEnter(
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
                isNumberEntry = showKeywords.value,
                onKeyword = {
                    KeypadScreenKeyword(showKeywords)
                },
                onSubmit = {
                    KeypadScreenSubmit(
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
                onReset = {
                    KeypadScreenReset(showKeywords)
                },
                numberText = numberInput.value,
                // amount digits followed by the reverse part, if any
                amountText = buildString {
                    append(amountDigits.value)
                    // && binds tighter than ||, so the separator shows when reverse digits exist,
                    // or while the reverse part is being edited in slash mode with no digits yet.
                    // With amount "100" and no reverse digits, slash mode shows "100/" but R mode
                    // shows just "100" until a digit arrives. "100" with reverse "50" in R mode
                    // shows "100R50".
                    if (reverseAmountDigits.value.isNotEmpty() || editingReverse.value && amountUseSlash.value) {
                        append(if (amountUseSlash.value) "/" else "R")
                        append(reverseAmountDigits.value)
                    }
                },
                keywordText = selectedKeyword.value,
                field = activeField.value,
                onField = {
                    activeField.value = it
                },
                reverse = isReverse.value,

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
