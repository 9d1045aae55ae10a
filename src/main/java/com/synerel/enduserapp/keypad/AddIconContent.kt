/*
 * Draws a white plus icon inside a filled circle of the caller's colour.
 */
package com.synerel.enduserapp.keypad

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AddIconContent(lightPurple: Color) {
    // Background comes before padding in the chain, so the circle fills the whole padded box and a
    // 4 dp ring shows around the glyph.
    Icon(
        imageVector = Icons.Default.Add,
        contentDescription = "Add",
        tint = Color.White,
        modifier = Modifier
            .background(lightPurple, CircleShape)
            .padding(4.dp)
    )
}
