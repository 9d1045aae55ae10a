package com.synerel.enduserapp.ledger

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat

private val amountFormat = DecimalFormat("#,###")

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LedgerScaffold(title: String, onBack: () -> Unit, content: @Composable (Modifier) -> Unit) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding -> content(Modifier.padding(padding).fillMaxSize()) }
}

/** Each sold number with its amount and payout; a tap opens the number. */
@Composable
fun PayoutScreen(state: AppState, onBack: () -> Unit, onNumberClick: (String) -> Unit) {
    LaunchedEffect(Unit) { state.load() }
    LedgerScaffold("Payout", onBack) { modifier ->
        val numbers = state.numbers
        if (numbers.isNullOrEmpty()) {
            Text(if (numbers == null) "Loading..." else "No numbers sold", modifier.padding(16.dp))
        } else {
            LazyColumn(modifier) {
                item { LedgerRow("Number", "Amount", "Payout") }
                items(numbers) { (number, amount) ->
                    LedgerRow(
                        number,
                        amountFormat.format(amount),
                        amountFormat.format(state.payout(amount)),
                        Modifier.clickable { onNumberClick(number) }
                    )
                    HorizontalDivider()
                }
            }
        }
    }
}

@Composable
private fun LedgerRow(number: String, amount: String, payout: String, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
        Text(number, Modifier.weight(1f))
        Text(amount, Modifier.weight(1f), textAlign = TextAlign.End)
        Text(payout, Modifier.weight(1f), textAlign = TextAlign.End)
    }
}

/** One number's amount and payout. */
@Composable
fun NumberDetailScreen(state: AppState, number: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    val amount = state.amountOf(number)
    LedgerScaffold(number, onBack) { modifier ->
        Column(modifier.padding(16.dp)) {
            Text("Amount: ${amountFormat.format(amount)}")
            Text("Payout: ${amountFormat.format(state.payout(amount))}")
        }
    }
}
