package com.example.coolcwtrainer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A report row of label and value text.
@Composable
fun ReportRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The label is held to 100.dp so values in stacked rows start at the same x; a longer
        // label wraps inside that width.
        Text(label, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.width(100.dp)); Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// A contest key button showing a single character.
@Composable
fun ContestKey(char: Char, width: androidx.compose.ui.unit.Dp = 58.dp, isFlashing: Boolean = false, onClick: () -> Unit) {
    // Flashing inverts the colours: orange fill with black text instead of dark fill with orange
    // text, so the character stays readable either way. Height is always 40.dp and only the width
    // varies.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width, 40.dp),
        shape = RoundedCornerShape(4.dp),
        color = if (isFlashing) Color(0xFFFFA726) else Color(0xFF333333)
    ) { Box(contentAlignment = Alignment.Center) { Text(char.toString(), color = if (isFlashing) Color.Black else Color(0xFFFFA726), fontSize = 22.sp, fontWeight = FontWeight.Bold) } }
}
