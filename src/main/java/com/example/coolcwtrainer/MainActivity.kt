package com.example.coolcwtrainer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.coolcwtrainer.ui.theme.COOLCWTrainerTheme

class MainActivity : ComponentActivity() {
    /**
     * One player per activity instance, shared with the screen so playback and its release go
     * through the same object.
     */
    private val morsePlayer = MorsePlayer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Locked to landscape before content is set, so the screen layout is composed only for
        // that orientation.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        enableEdgeToEdge()
        setContent {
            COOLCWTrainerTheme {
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    containerColor = Color(0xFF121212)
                ) { innerPadding ->
                    CWTrainerScreen(
                        morsePlayer = morsePlayer,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The activity owns this player, so its resources are freed here when the activity is
        // destroyed.
        morsePlayer.release()
    }
}
