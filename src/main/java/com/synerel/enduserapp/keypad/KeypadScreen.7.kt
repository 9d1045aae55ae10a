package com.synerel.enduserapp.keypad

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.synerel.enduserapp.store.CloseNumberStore

/**
 * Filters out closed numbers first, then hands only the allowed entries to the break-limit check.
 * Nothing is committed until the user confirms any dialog shown.
 */
private fun validateAndSubmitAllEntries(
  ctx: android.content.Context,
  allEntries: List<CloseNumberStore.Entry>,
  onCheckBreakLimit: ((String, Int, (Boolean, Int, String, Boolean) -> Unit) -> Unit)?,
  date: String,
  timeOfDay: String,
  onCommitSubmission: (List<Batch>, String, String) -> Unit
) {
  CloseNumberStore.checkEntriesForClosedNumbers(ctx, allEntries) { allowedEntries, closedEntries ->
    if (closedEntries.isNotEmpty()) {
      // Duplicate numbers in the closed list are shown once.
      val closedNumbers = closedEntries.map { it.number }.distinct().joinToString(", ")
      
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
  // With no limit checker, entries are committed unchecked. An empty list commits nothing.
  if (onCheckBreakLimit == null || entries.isEmpty()) {
    // No limit check - just submit
    if (entries.isNotEmpty()) {
      onCommitSubmission(listOf(Batch("submit", entries.map { it.number to it.amount }.toMutableList())), date, timeOfDay)
    }
    return
  }
  
  // Check break limits
  val remainingEntries = entries.toMutableList()
  val approvedEntries = mutableListOf<Pair<String, Int>>()
  // Holds entries that can be submitted only at a reduced amount.
  val limitExceededEntries = mutableListOf<Triple<String, Int, Int>>() // number, requestedAmt, availableAmt
  val limitFullEntries = mutableListOf<Pair<String, Int>>() // number, requestedAmt
  
  // Checks entries one at a time. Each callback removes the next entry and recurses, so results
  // come back in input order even if the checker answers asynchronously. If the checker answers
  // synchronously, stack depth grows with the number of entries.
  fun processNext() {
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
        
        // The partial-amount dialog takes precedence. Entries whose limit is full are listed in it
        // but are never submitted on any path.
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
    
    // Taking from the front keeps the original entry order in the submitted batch.
    val entry = remainingEntries.removeAt(0)
    
    // Check break limit for this entry
    onCheckBreakLimit(entry.number, entry.amount) { allowed, availableBreakAmt, _, showConfirmDialog ->
      when {
        // Order matters here. A zero amount with allowed false counts as full before the partial
        // check runs.
        !allowed && availableBreakAmt == 0 -> {
          // Limit full - 0 amount available
          limitFullEntries.add(entry.number to entry.amount)
          processNext()
        }
        // A reduced amount is only offered when the checker asks for confirmation.
        showConfirmDialog && availableBreakAmt < entry.amount -> {
          // Partial amount available
          limitExceededEntries.add(Triple(entry.number, entry.amount, availableBreakAmt))
          processNext()
        }
        else -> {
          // Full amount allowed
          approvedEntries.add(entry.number to entry.amount)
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
  MaterialTheme {
    KeypadScreenCallable(
      onBack = {},
      onCommitSubmit = { _, _, _ -> /* noop in preview */ },
      onSetClosed = null
    )
  }
}
