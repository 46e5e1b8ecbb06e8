package com.example.coolcwtrainer.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// The app's theme: Material 3 with its default colours; the screen sets its own colours.
@Composable
fun COOLCWTrainerTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
