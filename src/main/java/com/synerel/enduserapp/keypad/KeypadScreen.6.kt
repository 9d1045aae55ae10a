package com.synerel.enduserapp.keypad

import android.media.AudioManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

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
    // LocalView.current is read here because composition locals cannot be read inside the click
    // lambda, which runs outside composition.
    val view = LocalView.current
    // An explicit containerColor always wins; isAction only chooses between the palette's two
    // colors when none is given.
    val buttonColor = containerColor ?: if (isAction) colors.actionButton else colors.button
    // On a tap, the system click sound plays first, then the optional extra sound, and last
    // onAction, which receives the label itself.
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
        // Filling the Surface lets the label center within the key's full size.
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
