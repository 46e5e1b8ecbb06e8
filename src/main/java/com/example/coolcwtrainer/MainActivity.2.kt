package com.example.coolcwtrainer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Job

@Composable
fun CWTrainerScreen(
    morsePlayer: MorsePlayer,
    modifier: Modifier = Modifier
) {
    // Every character used here (A–Z, 0–9, "," "." "/") has a key in keyboardRows, so each entry
    // can be typed in full. Keep new entries within that set. The list must not be empty, because
    // random() throws on an empty list.
    val practiceList = listOf("N0CALL", "RADAR", "ALEX", "CQ", "DE", "73", "QRZ", "RADIO", "CW","OPS","DX","TEST","UR","RST","NAME","QTH","5NN","TU","THE","QUICK","BROWN","FOX","JUMPS","OVER","LAZY","DOG",
        "1","2","3","4","5","6","7","8","9","0"
        , "519", "559", "QSB", "QRM", "QRN", "QRO", "QRP", "AR", "VA", "EE", "HI", "HEE", "599", "QRV",
        "TU/K","BK","AR","SK",".",",","/",
        "QRX", "QSY", "BEST", "SARL", "ANT", "VY"
        , "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z",
        "QSO", "OM", "YL", "RIG", "ANT", "DIPOLE", "VERTICAL", "BEAM", "PWR", "WATT"
        , "WX", "SUNNY", "RAIN", "TEMP", "COLD", "HOT"
        , "ES", "FER", "GN", "GM", "GA", "GE", "OP", "HW", "CPY", "CFM"
        , "CONGRATS", "HPE", "CU", "AGN", "QSL", "FB", "N1CALL","N2CALL","N3CALL","N4CALL","N5CALL",
        "N6CALL","N7CALL","N8CALL","ROBIN","N9CALL","COOL","CLUB","XYL","SOTA","POTA")

    // remember keeps these values across recompositions only. They are not saved across
    // configuration changes.
    val isRunning = remember { mutableStateOf(false) }
    val gapFactor = remember { mutableFloatStateOf(3.0f) }
    val learnMode = remember { mutableStateOf(true) }
    val repeatsEnabled = remember { mutableStateOf(false) }
    val currentWord = remember { mutableStateOf("") }
    val repeatCount = remember { mutableIntStateOf(0) }
    val charIndex = remember { mutableIntStateOf(0) }
    val userTypedWord = remember { mutableStateOf("") }
    val flashingChar = remember { mutableStateOf<Char?>(null) }
    val feedbackText = remember { mutableStateOf("READY TO TRAIN") }
    val feedbackColor = remember { mutableStateOf(Color(0xFFFFA726)) }

    // Statistics counters
    val totalChars = remember { mutableIntStateOf(0) }
    // Correct counters are meant to be read against the totals declared alongside them. All four
    // are zeroed together on start.
    val correctChars = remember { mutableIntStateOf(0) }
    val totalWords = remember { mutableIntStateOf(0) }
    val correctWords = remember { mutableIntStateOf(0) }
    // Distinct correct/incorrect characters
    val correctLettersStat = remember { mutableStateOf<Set<Char>>(emptySet()) }
    // Sets hold each character once, so repeating the same mistake does not grow the set.
    val incorrectLettersStat = remember { mutableStateOf<Set<Char>>(emptySet()) }

    // Report dialog visibility
    val showReport = remember { mutableStateOf(false) }

    val uiScope = rememberCoroutineScope()
    // audioJob is read by the STOP branch. Holding it in remembered state keeps the reference
    // across recompositions.
    var audioJob by remember { mutableStateOf<Job?>(null) }

    // The dialog lives outside the main Column, so it overlays the whole screen. Dismissing it
    // only hides it and leaves the statistics intact.
    if (showReport.value) {
        AlertDialog(
            onDismissRequest = { showReport.value = false },
            title = { },
            text = { },
            confirmButton = { },
            containerColor = Color(0xFF252525),
            modifier = Modifier.fillMaxWidth(0.9f).padding(16.dp),
            properties = DialogProperties(usePlatformDefaultWidth = false)
        )
    }

    Column(
        modifier = modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF1A1A1A), Color(0xFF000000))))
            .padding(horizontal = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- CONTROL PANEL ---
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Column(modifier = Modifier.padding(start = 8.dp)) {
                Text(
                    text = "COOL CW Ops trainer",
                    color = Color(0xFFFFA726),
                    fontWeight = FontWeight.ExtraBold,
                    fontSize = 20.sp
                )

                // Tapping the label row toggles the same state as the checkbox. It is disabled
                // while running, so the mode cannot change mid-run.
                Row(modifier = Modifier.height(20.dp).clickable(enabled = !isRunning.value) {
                    learnMode.value = !learnMode.value
                }, verticalAlignment = Alignment.CenterVertically,  horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = learnMode.value,
                        onCheckedChange = { learnMode.value = it },
                        enabled = !isRunning.value,
                        modifier = Modifier.size(24.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFFFFA726),
                            uncheckedColor = Color.Gray,
                            disabledCheckedColor = Color(0xFFFFA726).copy(alpha = 0.6f),
                            disabledUncheckedColor = Color.Gray.copy(alpha = 0.6f)
                        )
                    )
                    Text(
                        text = "Learn",
                        color = if (isRunning.value) Color.Gray else Color.White,
                        fontSize = 11.sp,
                    )
                    // The hint appears only while Learn is checked.
                    if (learnMode.value) Text(
                        text = " Max 2 character groups",

                        modifier = Modifier.padding(start = 4.dp),
                        color = if (isRunning.value) Color.Gray else Color.White,
                        fontSize = 11.sp,
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                // The same pattern as the Learn row: the whole row toggles, and it is locked while
                // running.
                Row(modifier = Modifier.height(20.dp).clickable(enabled = !isRunning.value) {
                    repeatsEnabled.value = !repeatsEnabled.value
                }, verticalAlignment = Alignment.CenterVertically,  horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = repeatsEnabled.value,
                        onCheckedChange = { repeatsEnabled.value = it },
                        enabled = !isRunning.value,
                        modifier = Modifier.size(24.dp),
                        colors = CheckboxDefaults.colors(
                            checkedColor = Color(0xFFFFA726),
                            uncheckedColor = Color.Gray,
                            disabledCheckedColor = Color(0xFFFFA726).copy(alpha = 0.6f),
                            disabledUncheckedColor = Color.Gray.copy(alpha = 0.6f)
                        )
                    )
                    Text(
                        text = "Repeat x 3",
                        color = if (isRunning.value) Color.Gray else Color.White,
                        fontSize = 11.sp
                    )
                }
            }

            Box(
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "Character spacing: ${gapFactor.value.toInt()}",
                        color = Color.White,
                        fontSize = 10.sp
                    )

                    // The slider is continuous from 3 to 60 with no steps, so gapFactor can hold
                    // fractional values.
                    Slider(
                        value = gapFactor.value,
                        onValueChange = { gapFactor.floatValue = it },
                        valueRange = 3f..60f,
                        modifier = Modifier
                            .width(180.dp)
                            .height(32.dp),
                        colors = SliderDefaults.colors(
                            thumbColor = Color(0xFFFFA726),
                            activeTrackColor = Color(0xFFFFA726)
                        )
                    )
                }
            }

            // Start/stop training
            Button(
                onClick = {
                    if (isRunning.value) {
                        // The safe call makes cancel a no-op when no job is held. The job is
                        // cleared so a later stop cannot cancel it twice.
                        audioJob?.cancel()
                        audioJob = null
                        isRunning.value = false
                        // The report opens on every stop. The counters keep their values until the
                        // next START resets them.
                        showReport.value = true
                    } else {
                        // Statistics and typing state are cleared before isRunning turns true, so
                        // the first render of a run already shows a fresh word and empty slots.
                        totalChars.intValue = 0
                        correctChars.intValue = 0
                        totalWords.intValue = 0
                        correctWords.intValue = 0
                        correctLettersStat.value = emptySet()
                        incorrectLettersStat.value = emptySet()
                        // A new random word is drawn on each start. The same word can come up on
                        // consecutive runs.
                        currentWord.value = practiceList.random()
                        userTypedWord.value = ""
                        charIndex.intValue = 0
                        repeatCount.intValue = 0
                        isRunning.value = true
                    }
                },
                modifier = Modifier
                    .width(120.dp)
                    .height(40.dp)
                    .padding(end = 8.dp),
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (isRunning.value) Color(0xFFD32F2F) else Color(0xFFFFA726)
                )
            ) {
                Text(if (isRunning.value) "STOP" else "START")
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // --- WORD AND FEEDBACK PANEL ---
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF252525), RoundedCornerShape(8.dp))
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Balances the width of the backspace key on the right
                if (isRunning.value) Spacer(modifier = Modifier.width(62.dp))

                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The word row is hidden when stopped, and also if the word is empty.
                    if (isRunning.value && currentWord.value.isNotEmpty()) {
                        // Typed characters are coloured once the whole word is entered; the next slot is underlined
                        val wordText = buildAnnotatedString {
                            currentWord.value.forEachIndexed { index, c ->
                                if (index < charIndex.intValue) {
                                    // userTypedWord and charIndex always change together, so their
                                    // lengths match. The space fallback only matters if they ever
                                    // drift apart.
                                    val typed = userTypedWord.value.getOrNull(index) ?: ' '
                                    // Typed letters stay white until every slot is filled, so no
                                    // right or wrong hint shows mid-word. For example, with "CQ"
                                    // and typed "CX", charIndex reaches 2, which equals the
                                    // length, so C turns green and X turns red.
                                    val color = if (charIndex.intValue == currentWord.value.length) {
                                        if (typed == c) Color(0xFF66BB6A) else Color(0xFFEF5350)
                                    } else {
                                        Color.White
                                    }
                                    withStyle(SpanStyle(color = color, fontWeight = FontWeight.Bold)) {
                                        append(typed)
                                    }
                                } else if (index == charIndex.intValue) {
                                    withStyle(SpanStyle(color = Color.White, textDecoration = TextDecoration.Underline)) {
                                        append("_")
                                    }
                                } else {
                                    withStyle(SpanStyle(color = Color.DarkGray)) {
                                        append("_")
                                    }
                                }
                                // A space follows every slot, so "CQ" with nothing typed renders
                                // as "_ _ " with a trailing space.
                                append(" ")
                            }
                        }
                        Text(
                            wordText,
                            fontSize = 24.sp,
                            letterSpacing = 2.sp,
                            textAlign = TextAlign.Center
                        )
                    }

                    Text(
                        text = feedbackText.value,
                        color = feedbackColor.value,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }

                if (isRunning.value) {
                    ContestKey(char = '\u2190', size = 62.dp, onClick = {
                        if (charIndex.intValue > 0) {
                            userTypedWord.value = userTypedWord.value.dropLast(1)
                            charIndex.intValue -= 1
                        }
                    })
                }
            }
        }

        Spacer(modifier = Modifier.height(10.dp))

        // --- VIRTUAL KEYBOARD ---
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Rows are built from strings, one key per character, in top-to-bottom order.
            val keyboardRows = listOf("1234567890".toList(), "QWERTYUIOP".toList(), "ASDFGHJKL".toList(), "ZXCVBNM,./".toList())

            keyboardRows.forEach { row ->
                Row(
                    modifier = Modifier.padding(vertical = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    row.forEach { char ->
                        ContestKey(char = char, selected = flashingChar.value == char, onClick = {
                            if (isRunning.value && charIndex.intValue < currentWord.value.length) {
                                userTypedWord.value += char
                                charIndex.intValue += 1
                            }
                        })
                    }
                }
            }
        }

        // The weighted spacer takes all remaining height, pushing the footer to the bottom edge.
        Spacer(modifier = Modifier.weight(1f))

        // --- FOOTER ---
        Text(
            text = "Copyright N0CALL Version 26.03.31 1000",
            color = Color.Gray,
            fontSize = 10.sp,
            modifier = Modifier.fillMaxWidth().padding(bottom = 4.dp),
            textAlign = TextAlign.Center
        )

    }

}
