package com.synerel.enduserapp.keypad

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * One keypad row that passes the same onAction, sound callback and colors to every button.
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
        // Weight 1f splits the row width left after the 4.dp gaps evenly among the buttons. An
        // empty list draws an empty row.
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
