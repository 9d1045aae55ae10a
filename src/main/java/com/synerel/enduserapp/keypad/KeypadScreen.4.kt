package com.synerel.enduserapp.keypad

import android.media.AudioManager
import android.media.ToneGenerator
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Stateless keypad: all field text, selection and reverse state come from the caller. Key presses
 * arrive as the codes "R", "/", "DELETE", "DELETE_ALL" and "OK", or as keyword labels.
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
    // Created once per composition rather than per press, at volume 70 on ToneGenerator's 0 to 100
    // scale.
    val toneGen = remember { ToneGenerator(AudioManager.STREAM_MUSIC, 70) }
    // ToneGenerator holds a native audio resource, so it must be released when the keypad leaves
    // composition. Keying on Unit ties this to the single instance remembered above.
    DisposableEffect(Unit) { onDispose { toneGen.release() } }
    // Click feedback: system click sound plus a short beep; failures are ignored.
    val playClick = remember {
        {
            // Each sound sits in its own try so that a failure in the click effect never skips the
            // tone, and neither can crash a key press.
            try {
                view.playSoundEffect(0)
            } catch (e: Throwable) {
            }
            try {
                // The second argument is the tone duration in milliseconds.
                toneGen.startTone(24, 20)
            } catch (e: Throwable) {
            }
            // startTone returns Boolean, so without this the lambda's type would widen to () ->
            // Any; ending on Unit keeps it a () -> Unit for onPlayClick.
            Unit
        }
    }
    // These labels are passed verbatim to onKeywordSelected, so changing their text changes the
    // value the caller receives.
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
            // Tapping a field makes it active, and the active field gets the red border.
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

            Surface(
                modifier = Modifier.weight(0.8f),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                tonalElevation = 2.dp
            ) {
                Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
                    // Reverse takes precedence over any selected keyword, and the default label
                    // shows only when neither is set.
                    val keywordDisplay = when {
                        isReverse -> "R"
                        selectedKeyword != null -> selectedKeyword
                        else -> "ဒဲ့"
                    }
                    Text(text = keywordDisplay, color = Color.Black, fontSize = 12.sp)
                }
            }

            Surface(
                modifier = Modifier.weight(1f).combinedClickable(onClick = { onSelectField(ActiveField.Amount) }),
                shape = RoundedCornerShape(6.dp),
                color = Color.White,
                tonalElevation = 2.dp,
                border = BorderStroke(1.dp, if (activeField == ActiveField.Amount) Color.Red else Color.Black)
            ) {
                Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 12.dp), contentAlignment = Alignment.Center) {
                    // Only the display falls back to "0"; amountText itself stays empty.
                    Text(text = if (amountText.isEmpty()) "0" else amountText, color = Color.Black, fontSize = 14.sp)
                }
            }
        }

        KeypadRow(keywordButtonsRow1, { onKeywordSelected(it) }, playClick, colors)
        KeypadRow(keywordButtonsRow2, { onKeywordSelected(it) }, playClick, colors)

        // One modifier is shared by every grid key. With an aspect ratio of 1.4, a key 70 dp wide
        // is 50 dp tall.
        val btnModifier = Modifier.weight(1f).aspectRatio(1.4f)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("ရှေ့ပူး", btnModifier, onClick = { onKeywordSelected("ရှေ့ပူး") }, onPlayClick = playClick, colors = colors)
            // Digit keys, including 00 and 000, hand onDigit over directly instead of pinning a
            // literal the way the keyword and action keys do.
            KeypadButton("1", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("2", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("3", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("R", btnModifier, onClick = { onAction("R") }, onPlayClick = playClick, colors = colors, isAction = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("နောက်ပူး", btnModifier, onClick = { onKeywordSelected("နောက်ပူး") }, onPlayClick = playClick, colors = colors)
            KeypadButton("4", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("5", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("6", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("/", btnModifier, onClick = onAction, onPlayClick = playClick, colors = colors, isAction = true)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("အခွ", btnModifier, onClick = { onKeywordSelected("အခွ") }, onPlayClick = playClick, colors = colors)
            KeypadButton("7", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("8", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("9", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            // This key and the one under it both send DELETE on tap and DELETE_ALL on long press.
            KeypadButton("ရှင်းပါ", btnModifier, onClick = { onAction("DELETE") }, onLongClick = { onAction("DELETE_ALL") }, isAction = true, onPlayClick = playClick, colors = colors)
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top
        ) {
            KeypadButton("ဖျက်", btnModifier, onClick = { onAction("DELETE") }, onLongClick = { onAction("DELETE_ALL") }, bg = colors.clearButton, onPlayClick = playClick, colors = colors)
            KeypadButton("0", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("00", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("000", btnModifier, onClick = onDigit, onPlayClick = playClick, colors = colors)
            KeypadButton("OK", btnModifier, onClick = { onAction("OK") }, bg = colors.okButton, onPlayClick = playClick, colors = colors)
        }
    }
}
