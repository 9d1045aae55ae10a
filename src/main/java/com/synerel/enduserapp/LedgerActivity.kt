/*
 * Runs a two-screen ledger flow in Compose. The activity shows PayoutScreen until a number is
 * tapped, then shows NumberDetailScreen for that number. Both screens get an AppState from
 * rememberAppState, which first stores the application context in AppState's shared appContext
 * field.
 */
package com.synerel.enduserapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.synerel.enduserapp.ledger.AppState
import com.synerel.enduserapp.ledger.NumberDetailScreen
import com.synerel.enduserapp.ledger.PayoutScreen

class LedgerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                Surface {
                    val appState = rememberAppState()
                    var selectedNumber by remember { mutableStateOf<String?>(null) }

                    // A non-null selection picks the detail screen. Its onBack sets the selection
                    // back to null, so the next recomposition shows PayoutScreen again.
                    if (selectedNumber != null) {
                        NumberDetailScreen(
                            state = appState,
                            number = selectedNumber!!,
                            onBack = { selectedNumber = null }
                        )
                    } else {
                        // Back from the payout list closes the activity through finish(). Tapping
                        // a number stores it in selectedNumber, which switches the screen to its
                        // detail view.
                        PayoutScreen(
                            state = appState,
                            onBack = { finish() },
                            onNumberClick = { number -> selectedNumber = number }
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun rememberAppState(): AppState {
    val context = LocalContext.current
    // The application context is stored rather than the activity context, so the shared field does
    // not keep the activity alive. It is written only while still null, so later calls keep the
    // first value.
    if (AppState.appContext == null) {
        AppState.appContext = context.applicationContext
    }
    return AppState()
}
