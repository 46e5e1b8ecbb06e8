/*
 * Runs a landscape Compose screen that plays randomly chosen practice groups through a MorsePlayer
 * and has the user copy them on an on-screen keyboard. CWTrainerScreen owns all session state as
 * remembered Compose states and passes the same state objects to top-level handlers, which read
 * and write them only through small get/set wrappers. A session goes START, then startNewExercise
 * (pick or repeat a word, reset typing, launch playback), then onKeyClick for each key, then after
 * the last character a 2.5 s pause and the next startNewExercise. STOP cancels audio and opens
 * StatsReport; counters reset on START, not STOP, so the report shows the session just ended.
 */
package com.example.coolcwtrainer

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.example.coolcwtrainer.ui.theme.COOLCWTrainerTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Activity that owns one MorsePlayer for its whole lifetime: the screen borrows it for playback
 * and onDestroy releases it.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created once per activity instance, so the composable handlers and onDestroy all work on the
     * same player object; every handler receives it as a parameter instead of building its own.
     */
    private val morsePlayer = MorsePlayer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Requested before setContent, so the first layout is measured in landscape; the widest
        // keyboard row is ten 58 dp keys plus nine 4 dp gaps, 616 dp in all.
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // With edge-to-edge drawing, the Scaffold's innerPadding handed to CWTrainerScreen is what
        // keeps the trainer clear of the system bars, so that modifier has to stay applied.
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

    /**
     * Releases the player once the activity is destroyed; because the player is a field, a new
     * activity instance starts with a fresh one.
     */
    override fun onDestroy() {
        super.onDestroy()
        morsePlayer.release()
    }
}

/**
 * Builds the whole trainer: the control panel, the word and feedback strip, the keyboard and an
 * optional report dialog. All state comes from remember, so it lives as long as this composable
 * stays in the composition. Handlers mutate the shared state objects, and each change recomposes
 * the parts that read it.
 */
@Composable
fun CWTrainerScreen(
    morsePlayer: MorsePlayer,
    modifier: Modifier = Modifier
) {
    // Source of exercise words, rebuilt on every recomposition. Learn mode draws only entries of
    // length 2 or less (single letters, digits, punctuation and pairs such as "CQ" or "73");
    // otherwise any entry can be picked. "AR" and "ANT" each appear twice, so random() picks them
    // twice as often as a single entry.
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

    // True between START and STOP; it gates key handling, disables both mode checkboxes, and shows
    // the backspace key and the word slots.
    val isRunning = remember { mutableStateOf(false) }
    // Multiplied by 60 to get the inter-character gap in milliseconds passed to playWord; the
    // slider keeps it in 3..60, that is 180 ms to 3600 ms.
    val gapFactor = remember { mutableFloatStateOf(3.0f) }
    val learnMode = remember { mutableStateOf(true) }
    // When on, each word is played three times, with repeatCount going 1, 2, 3 and shown as
    // "REPEAT n/3".
    val repeatsEnabled = remember { mutableStateOf(false) }
    // An empty word means no word is chosen yet; STOP clears it, so the next START always picks a
    // fresh word instead of counting a repeat.
    val currentWord = remember { mutableStateOf("") }
    val repeatCount = remember { mutableIntStateOf(0) }
    // Number of characters typed for the current word, and also the index of the next slot; it
    // runs from 0 up to currentWord.length.
    val charIndex = remember { mutableIntStateOf(0) }
    // Grows and shrinks together with charIndex in onKeyClick, so its length equals charIndex and
    // getOrNull(index) finds a typed character for every slot before charIndex.
    val userTypedWord = remember { mutableStateOf("") }
    // Key to highlight on the keyboard; set and cleared by flashChar and cleared on STOP.
    val flashingChar = remember { mutableStateOf<Char?>(null) }
    val feedbackText = remember { mutableStateOf("READY TO TRAIN") }
    val feedbackColor = remember { mutableStateOf(Color(0xFFFFA726)) }

    // Statistics counters
    val totalChars = remember { mutableIntStateOf(0) }
    // Correct characters, counted by comparing each key press with the expected character at that
    // position.
    val correctChars = remember { mutableIntStateOf(0) }
    val totalWords = remember { mutableIntStateOf(0) }
    // A word counts as correct only when the whole typed word equals currentWord once the last
    // slot is filled.
    val correctWords = remember { mutableIntStateOf(0) }
    // Distinct correct/incorrect characters
    val correctLettersStat = remember { mutableStateOf<Set<Char>>(emptySet()) }
    // Holds the expected characters that were missed, not the keys pressed; StatsReport removes
    // these from the correct set before listing it.
    val incorrectLettersStat = remember { mutableStateOf<Set<Char>>(emptySet()) }

    // Report dialog visibility
    val showReport = remember { mutableStateOf(false) }

    // Scope bound to this composition, so coroutines started by the handlers (playback, flashes,
    // the 2.5 s next-word wait) are cancelled when CWTrainerScreen leaves the composition.
    val uiScope = rememberCoroutineScope()
    // Holds the running playWord coroutine, so that a new exercise or STOP can cancel it before
    // anything else plays.
    val audioJob = remember { mutableStateOf<Job?>(null) }

    // Opened by the STOP branch of onStartStopClick; it closes through hideReport on an outside
    // tap or the CLOSE button, and both set the same flag to false.
    if (showReport.value) {
        AlertDialog(
            onDismissRequest = { hideReport(showReport) },
            title = { },
            text = {
                StatsReport(
                    learnMode, repeatsEnabled, gapFactor, totalChars, correctChars, totalWords,
                    correctWords, incorrectLettersStat, correctLettersStat
                )
            },
            confirmButton = { ReportDismissBox(showReport) { Text("CLOSE", color = Color.Black) } },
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

                // Tapping anywhere on the row toggles learn mode, in the same way as the checkbox;
                // clicks are disabled while a session runs, so the mode stays fixed for the whole
                // session.
                Row(modifier = Modifier.height(20.dp).clickable(enabled = !isRunning.value) {
                    onLearnModeToggle(learnMode)
                }, verticalAlignment = Alignment.CenterVertically,  horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = learnMode.value,
                        onCheckedChange = { onLearnModeCheckedChange(learnMode, it) },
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
                    // The hint shows only while learn mode is on, matching the length-2 filter
                    // applied in startNewExercise.
                    if (learnMode.value) Text(
                        text = " Max 2 character groups",

                        modifier = Modifier.padding(start = 4.dp),
                        color = if (isRunning.value) Color.Gray else Color.White,
                        fontSize = 11.sp,
                    )
                }

                Spacer(modifier = Modifier.height(4.dp))

                // Same toggle pattern as the learn row, and likewise locked while a session runs.
                Row(modifier = Modifier.height(20.dp).clickable(enabled = !isRunning.value) {
                    onRepeatsToggle(repeatsEnabled)
                }, verticalAlignment = Alignment.CenterVertically,  horizontalArrangement = Arrangement.Start) {
                    Checkbox(
                        checked = repeatsEnabled.value,
                        onCheckedChange = { onRepeatsCheckedChange(repeatsEnabled, it) },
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
                    // toInt truncates the label: a factor of 12.7 shows "Character spacing: 12",
                    // while the report shows 762 ms.
                    Text(
                        "Character spacing: ${gapFactor.value.toInt()}",
                        color = Color.White,
                        fontSize = 10.sp
                    )

                    // Unlike the checkboxes, the slider stays enabled during a session;
                    // startNewExercise reads the factor each time it launches playback, so a
                    // change applies from the next word or repeat.
                    Slider(
                        value = gapFactor.value,
                        onValueChange = { onInterCharGapFactorChange(gapFactor, it) },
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
                    onStartStopClick(
                        morsePlayer, isRunning, audioJob, currentWord, repeatCount, feedbackText,
                        flashingChar, showReport, totalChars, correctChars, totalWords, correctWords,
                        correctLettersStat, incorrectLettersStat, practiceList, uiScope,
                        repeatsEnabled, learnMode, charIndex, userTypedWord, gapFactor
                    )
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
                // Reads isRunning, so the label switches between START and STOP as soon as the
                // state flips.
                StartStopLabel(isRunning)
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
            // The word slots and the backspace key appear only while running; the spacer on the
            // left keeps the centered text in the middle when the 62 dp key is present.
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
                    // Nothing is drawn between START and the first word, or after STOP clears
                    // currentWord.
                    if (isRunning.value && currentWord.value.isNotEmpty()) {
                        // Typed characters are coloured once the whole word is entered; the next slot is underlined
                        val wordText = buildAnnotatedString {
                            // Builds one slot per character of the target word, so the learner
                            // sees the group length before typing.
                            currentWord.value.forEachIndexed { index, c ->
                                if (index < charIndex.intValue) {
                                    val typed = userTypedWord.value.getOrNull(index) ?: ' '
                                    // Colours appear only after the last slot is filled. For "CQ"
                                    // typed as "CX", 'C' turns green and 'X' red; before that,
                                    // typed characters stay white.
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
                                // A space follows each slot, so "CQ" with one character typed
                                // renders as "C _ ".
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

                    // Shown beside the slots: "REPEAT n/3" or empty while typing, then "PERFECT!"
                    // or "MISTAKES DETECTED" once the word is finished.
                    Text(
                        text = feedbackText.value,
                        color = feedbackColor.value,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.ExtraBold,
                        modifier = Modifier.padding(start = 12.dp)
                    )
                }

                if (isRunning.value) {
                    // Sends '\b' through onBackspaceClick; the arrow glyph is only the key's
                    // label.
                    ContestKey(char = '\u2190', width = 62.dp, onClick = {
                        onBackspaceClick(
                            uiScope, isRunning, charIndex, userTypedWord, repeatsEnabled, repeatCount,
                            feedbackText, currentWord, totalChars, correctChars, correctLettersStat,
                            incorrectLettersStat, totalWords, correctWords, feedbackColor, morsePlayer,
                            practiceList, audioJob, learnMode, gapFactor, flashingChar
                        )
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
            // Four rows of 10, 10, 9 and 10 keys. Letters appear only in capitals, so
            // uppercaseChar in onKeyClick never changes a key from this keyboard.
            val keyboardRows = listOf("1234567890".toList(), "QWERTYUIOP".toList(), "ASDFGHJKL".toList(), "ZXCVBNM,./".toList())

            keyboardRows.forEach { row ->
                Row(
                    modifier = Modifier.padding(vertical = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // A key lights up while flashingChar equals its character, which flashChar
                    // sets for 300 ms in learn mode.
                    row.forEach { char ->
                        ContestKey(char = char, isFlashing = flashingChar.value == char, onClick = {
                            onCharKeyClick(
                                char, uiScope, isRunning, charIndex, userTypedWord, repeatsEnabled,
                                repeatCount, feedbackText, currentWord, totalChars, correctChars,
                                correctLettersStat, incorrectLettersStat, totalWords, correctWords,
                                feedbackColor, morsePlayer, practiceList, audioJob, learnMode,
                                gapFactor, flashingChar
                            )
                        })
                    }
                }
            }
        }

        // Takes the leftover height, so the footer sits at the bottom of the screen.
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

// Centered button row below the session report; clicking the button hides the report.
@Composable
private fun ReportDismissBox(
    showReportState: MutableState<Boolean>,
    closeButtonContent: @Composable RowScope.() -> Unit
) {
    // Centres a fixed 100 dp button; the button content comes from the caller, here the black
    // CLOSE label.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Button(
            onClick = { setShowReport(showReportState, false) },
            modifier = Modifier.width(100.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFFA726)),
            content = closeButtonContent
        )
    }
}

/**
 * Row taps invert the current value, while the checkbox callback passes the new value directly;
 * both paths write through setLearnModeEnabled.
 */
private fun onLearnModeToggle(learnModeEnabledState: MutableState<Boolean>) {
    setLearnModeEnabled(learnModeEnabledState, !getLearnModeEnabled(learnModeEnabledState))
}

private fun onLearnModeCheckedChange(learnModeEnabledState: MutableState<Boolean>, checked: Boolean) {
    setLearnModeEnabled(learnModeEnabledState, checked)
}

/**
 * Same pair of routes as learn mode, for the repeat flag.
 */
private fun onRepeatsToggle(repeatsEnabledState: MutableState<Boolean>) {
    setRepeatsEnabled(repeatsEnabledState, !getRepeatsEnabled(repeatsEnabledState))
}

private fun onRepeatsCheckedChange(repeatsEnabledState: MutableState<Boolean>, checked: Boolean) {
    setRepeatsEnabled(repeatsEnabledState, checked)
}

/**
 * Stores the raw slider float; rounding happens only for display, in the label and in the report.
 */
private fun onInterCharGapFactorChange(interCharGapFactorState: MutableFloatState, value: Float) {
    setInterCharGapFactor(interCharGapFactorState, value)
}

@Composable
private fun RowScope.StartStopLabel(isRunningState: MutableState<Boolean>) {
    // A composable extension on RowScope, so it can only be called inside the Button's content
    // lambda.
    val label = if (getIsRunning(isRunningState)) "STOP" else "START"
    Text(text = label, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Toggles the session. When running, it stops everything and opens the report; otherwise it clears
 * statistics and starts the first exercise.
 */
private fun onStartStopClick(
    morsePlayer: MorsePlayer,
    isRunningState: MutableState<Boolean>,
    audioJobState: MutableState<Job?>,
    currentWordState: MutableState<String>,
    repeatCountState: MutableIntState,
    feedbackTextState: MutableState<String>,
    flashingCharState: MutableState<Char?>,
    showReportState: MutableState<Boolean>,
    totalCharsAttemptedState: MutableIntState,
    correctCharsAttemptedState: MutableIntState,
    totalWordsAttemptedState: MutableIntState,
    correctWordsAttemptedState: MutableIntState,
    correctCharsSetState: MutableState<Set<Char>>,
    incorrectCharsSetState: MutableState<Set<Char>>,
    practiceList: List<String>,
    scope: CoroutineScope,
    repeatsEnabledState: MutableState<Boolean>,
    learnModeEnabledState: MutableState<Boolean>,
    charIndexState: MutableIntState,
    userTypedWordState: MutableState<String>,
    interCharGapFactorState: MutableFloatState
) {
    if (getIsRunning(isRunningState)) {
        setIsRunning(isRunningState, false)
        // Cancelling the job and stopping the player both run, so no tones continue after STOP.
        getAudioJob(audioJobState)?.cancel()
        morsePlayer.stop()
        // The empty word hides the slots and makes the next startNewExercise choose a new word
        // instead of treating the old one as a repeat.
        setCurrentWord(currentWordState, "")
        setRepeatCount(repeatCountState, 0)
        setFeedbackText(feedbackTextState, "STOPPED")
        // Clears any key left highlighted by a flash.
        setFlashingChar(flashingCharState, null)
        // The report reads the counters as they stand now; they are reset only on the next START.
        setShowReport(showReportState, true)
    } else {
        // All counters and both character sets are cleared here, so each report covers exactly one
        // START-to-STOP session.
        setTotalCharsAttempted(totalCharsAttemptedState, 0)
        setCorrectCharsAttempted(correctCharsAttemptedState, 0)
        setTotalWordsAttempted(totalWordsAttemptedState, 0)
        setCorrectWordsAttempted(correctWordsAttemptedState, 0)
        setCorrectCharsSet(correctCharsSetState, emptySet())
        setIncorrectCharsSet(incorrectCharsSetState, emptySet())
        // isRunning must be true before startNewExercise, which returns at once when it is false.
        setIsRunning(isRunningState, true)
        // With repeatCount 0 and currentWord empty after STOP, shouldRepeat is false and a new
        // word is picked with repeatCount 1.
        setRepeatCount(repeatCountState, 0)
        startNewExercise(
            morsePlayer, practiceList, scope, isRunningState, audioJobState, repeatsEnabledState,
            repeatCountState, currentWordState, learnModeEnabledState, charIndexState,
            userTypedWordState, feedbackTextState, interCharGapFactorState, flashingCharState
        )
    }
}

/**
 * Routes backspace into onKeyClick as the character '\b', which uppercaseChar leaves unchanged.
 */
private fun onBackspaceClick(
    scope: CoroutineScope,
    isRunningState: MutableState<Boolean>,
    charIndexState: MutableIntState,
    userTypedWordState: MutableState<String>,
    repeatsEnabledState: MutableState<Boolean>,
    repeatCountState: MutableIntState,
    feedbackTextState: MutableState<String>,
    currentWordState: MutableState<String>,
    totalCharsAttemptedState: MutableIntState,
    correctCharsAttemptedState: MutableIntState,
    correctCharsSetState: MutableState<Set<Char>>,
    incorrectCharsSetState: MutableState<Set<Char>>,
    totalWordsAttemptedState: MutableIntState,
    correctWordsAttemptedState: MutableIntState,
    feedbackColorState: MutableState<Color>,
    morsePlayer: MorsePlayer,
    practiceList: List<String>,
    audioJobState: MutableState<Job?>,
    learnModeEnabledState: MutableState<Boolean>,
    interCharGapFactorState: MutableFloatState,
    flashingCharState: MutableState<Char?>
) = onKeyClick(
    scope, isRunningState, charIndexState, userTypedWordState, repeatsEnabledState,
    repeatCountState, feedbackTextState, currentWordState, totalCharsAttemptedState,
    correctCharsAttemptedState, correctCharsSetState, incorrectCharsSetState,
    totalWordsAttemptedState, correctWordsAttemptedState, feedbackColorState, morsePlayer,
    practiceList, audioJobState, learnModeEnabledState, interCharGapFactorState, flashingCharState,
    '\b'
)

/**
 * Forwards a keyboard key to onKeyClick with the same state objects the backspace path uses.
 */
private fun onCharKeyClick(
    char: Char,
    scope: CoroutineScope,
    isRunningState: MutableState<Boolean>,
    charIndexState: MutableIntState,
    userTypedWordState: MutableState<String>,
    repeatsEnabledState: MutableState<Boolean>,
    repeatCountState: MutableIntState,
    feedbackTextState: MutableState<String>,
    currentWordState: MutableState<String>,
    totalCharsAttemptedState: MutableIntState,
    correctCharsAttemptedState: MutableIntState,
    correctCharsSetState: MutableState<Set<Char>>,
    incorrectCharsSetState: MutableState<Set<Char>>,
    totalWordsAttemptedState: MutableIntState,
    correctWordsAttemptedState: MutableIntState,
    feedbackColorState: MutableState<Color>,
    morsePlayer: MorsePlayer,
    practiceList: List<String>,
    audioJobState: MutableState<Job?>,
    learnModeEnabledState: MutableState<Boolean>,
    interCharGapFactorState: MutableFloatState,
    flashingCharState: MutableState<Char?>
) = onKeyClick(
    scope, isRunningState, charIndexState, userTypedWordState, repeatsEnabledState,
    repeatCountState, feedbackTextState, currentWordState, totalCharsAttemptedState,
    correctCharsAttemptedState, correctCharsSetState, incorrectCharsSetState,
    totalWordsAttemptedState, correctWordsAttemptedState, feedbackColorState, morsePlayer,
    practiceList, audioJobState, learnModeEnabledState, interCharGapFactorState, flashingCharState,
    char
)

// A report row of label and value text.
@Composable
fun ReportRow(label: String, value: String) {
    // Labels get a fixed 100 dp column, so the values in the report line up.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, color = Color.Gray, fontSize = 13.sp, modifier = Modifier.width(100.dp)); Text(value, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

// A contest key button showing a single character.
@Composable
fun ContestKey(char: Char, width: androidx.compose.ui.unit.Dp = 58.dp, isFlashing: Boolean = false, onClick: () -> Unit) {
    // 58 dp by 40 dp by default; the backspace key widens it to 62 dp. A flashing key swaps its
    // colours, orange face with black text.
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width, 40.dp),
        shape = RoundedCornerShape(4.dp),
        color = if (isFlashing) Color(0xFFFFA726) else Color(0xFF333333)
    ) { Box(contentAlignment = Alignment.Center) { Text(char.toString(), color = if (isFlashing) Color.Black else Color(0xFFFFA726), fontSize = 22.sp, fontWeight = FontWeight.Bold) } }
}

/**
 * From here down, each state has a matching get/set pair that only reads or writes the value; the
 * handlers use them for every access.
 */
private fun getIsRunning(isRunning: MutableState<Boolean>): Boolean = isRunning.value

private fun setIsRunning(isRunning: MutableState<Boolean>, value: Boolean) {
    isRunning.value = value
}

private fun getInterCharGapFactor(interCharGapFactor: MutableFloatState): Float =
    interCharGapFactor.floatValue

private fun setInterCharGapFactor(interCharGapFactor: MutableFloatState, value: Float) {
    interCharGapFactor.floatValue = value
}

private fun getLearnModeEnabled(learnModeEnabled: MutableState<Boolean>): Boolean =
    learnModeEnabled.value

private fun setLearnModeEnabled(learnModeEnabled: MutableState<Boolean>, value: Boolean) {
    learnModeEnabled.value = value
}

private fun getRepeatsEnabled(repeatsEnabled: MutableState<Boolean>): Boolean = repeatsEnabled.value

private fun setRepeatsEnabled(repeatsEnabled: MutableState<Boolean>, value: Boolean) {
    repeatsEnabled.value = value
}

private fun getCurrentWord(currentWord: MutableState<String>): String = currentWord.value

private fun setCurrentWord(currentWord: MutableState<String>, value: String) {
    currentWord.value = value
}

private fun getRepeatCount(repeatCount: MutableIntState): Int = repeatCount.intValue

private fun setRepeatCount(repeatCount: MutableIntState, value: Int) {
    repeatCount.intValue = value
}

private fun getCharIndex(charIndex: MutableIntState): Int = charIndex.intValue

private fun setCharIndex(charIndex: MutableIntState, value: Int) {
    charIndex.intValue = value
}

private fun getUserTypedWord(userTypedWord: MutableState<String>): String = userTypedWord.value

private fun setUserTypedWord(userTypedWord: MutableState<String>, value: String) {
    userTypedWord.value = value
}

/**
 * Unlike the other wrappers these two are public, so code outside this file can call them.
 */
fun getFlashingChar(flashingChar: MutableState<Char?>): Char? = flashingChar.value

fun setFlashingChar(flashingChar: MutableState<Char?>, value: Char?) {
    flashingChar.value = value
}

private fun getFeedbackText(feedbackText: MutableState<String>): String = feedbackText.value

private fun setFeedbackText(feedbackText: MutableState<String>, value: String) {
    feedbackText.value = value
}

private fun getFeedbackColor(feedbackColor: MutableState<Color>): Color = feedbackColor.value

private fun setFeedbackColor(feedbackColor: MutableState<Color>, value: Color) {
    feedbackColor.value = value
}

private fun getTotalCharsAttempted(totalCharsAttempted: MutableIntState): Int =
    totalCharsAttempted.intValue

private fun setTotalCharsAttempted(totalCharsAttempted: MutableIntState, value: Int) {
    totalCharsAttempted.intValue = value
}

private fun getCorrectCharsAttempted(correctCharsAttempted: MutableIntState): Int =
    correctCharsAttempted.intValue

private fun setCorrectCharsAttempted(correctCharsAttempted: MutableIntState, value: Int) {
    correctCharsAttempted.intValue = value
}

private fun getTotalWordsAttempted(totalWordsAttempted: MutableIntState): Int =
    totalWordsAttempted.intValue

private fun setTotalWordsAttempted(totalWordsAttempted: MutableIntState, value: Int) {
    totalWordsAttempted.intValue = value
}

private fun getCorrectWordsAttempted(correctWordsAttempted: MutableIntState): Int =
    correctWordsAttempted.intValue

private fun setCorrectWordsAttempted(correctWordsAttempted: MutableIntState, value: Int) {
    correctWordsAttempted.intValue = value
}

private fun getCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>): Set<Char> =
    correctCharsSet.value

private fun setCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>, value: Set<Char>) {
    correctCharsSet.value = value
}

private fun getIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>): Set<Char> =
    incorrectCharsSet.value

private fun setIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>, value: Set<Char>) {
    incorrectCharsSet.value = value
}

private fun getShowReport(showReport: MutableState<Boolean>): Boolean = showReport.value

private fun setShowReport(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun getAudioJob(audioJob: MutableState<Job?>): Job? = audioJob.value

private fun setAudioJob(audioJob: MutableState<Job?>, value: Job?) {
    audioJob.value = value
}

/**
 * Prepares and plays one exercise: it either replays the current word or picks a new one, resets
 * typing, updates the label, then launches playback. It is called from START and, 2.5 s after a
 * finished word, from onKeyClick.
 */
private fun startNewExercise(
    morsePlayer: MorsePlayer,
    practiceList: List<String>,
    scope: CoroutineScope,
    isRunning: MutableState<Boolean>,
    audioJob: MutableState<Job?>,
    repeatsEnabled: MutableState<Boolean>,
    repeatCount: MutableIntState,
    currentWord: MutableState<String>,
    learnModeEnabled: MutableState<Boolean>,
    charIndex: MutableIntState,
    userTypedWord: MutableState<String>,
    feedbackText: MutableState<String>,
    interCharGapFactor: MutableFloatState,
    flashingChar: MutableState<Char?>
) {
    // The delayed call from onKeyClick can arrive after STOP; this guard keeps it from starting
    // playback.
    if (!getIsRunning(isRunning)) return

    // Stops the previous playback before starting a new one, so two words never sound at once.
    getAudioJob(audioJob)?.cancel()
    morsePlayer.stop()

    // With repeats on, counts go 1, 2, 3: at 1 or 2 the same word is replayed and the count
    // increases; at 3, or with an empty word, a new word is picked and the count goes back to 1.
    val shouldRepeat = getRepeatsEnabled(repeatsEnabled) &&
            getRepeatCount(repeatCount) < 3 &&
            getCurrentWord(currentWord).isNotEmpty()

    if (shouldRepeat) {
        setRepeatCount(repeatCount, getRepeatCount(repeatCount) + 1)
    } else {
        // In learn mode only entries of length 2 or less are candidates; the list includes such
        // entries, so the filtered list is never empty.
        val nextWord = if (getLearnModeEnabled(learnModeEnabled)) {
            practiceList.filter { it.length <= 2 }.random()
        } else {
            practiceList.random()
        }

        setCurrentWord(currentWord, nextWord)
        setRepeatCount(repeatCount, 1)
    }

    // Each play, repeats included, starts typing again from the first slot with nothing typed.
    setCharIndex(charIndex, 0)
    setUserTypedWord(userTypedWord, "")
    // The label appears only with repeats on, e.g. "REPEAT 2/3"; otherwise it clears the previous
    // word's result.
    setFeedbackText(
        feedbackText,
        if (getRepeatsEnabled(repeatsEnabled)) "REPEAT ${getRepeatCount(repeatCount)}/3" else ""
    )

    // The gap is fixed when playback launches: a factor of 3 gives 180 ms, and a factor of 10
    // gives 600 ms.
    setAudioJob(audioJob, scope.launch {
        // playWord receives the word and gap and calls back with a character; the callback may
        // start a flash for it.
        morsePlayer.playWord(
            getCurrentWord(currentWord),
            (60f * getInterCharGapFactor(interCharGapFactor)).toLong()
        ) { char ->
            // In learn mode, characters of short words are flashed while they play
            if (getLearnModeEnabled(learnModeEnabled) && getCurrentWord(currentWord).length <= 2) {
                // Launched on the outer scope, so each flash runs beside the audio job rather than
                // inside it. flashChar waits 1 s, lights the key, then clears it 300 ms later
                // unless a newer flash began.
                scope.launch { flashChar(char, flashingChar) }
            }
        }
    })
}

// Keyboard handling of the CW trainer screen: it takes a typed character,
// checks it against the current word, updates the statistics and feedback,
// and starts the next exercise after a pause when a word is finished.
private fun onKeyClick(
// scope — the coroutine scope used for background work
    scope: CoroutineScope,
// isRunning — whether the exercise is currently playing
    isRunning: MutableState<Boolean>,
// charIndex — position of the next character to type
    charIndex: MutableIntState,
// userTypedWord — the characters typed so far for the current word
    userTypedWord: MutableState<String>,
// repeatsEnabled — whether exercise repeats are on
    repeatsEnabled: MutableState<Boolean>,
// repeatCount — how many times the word has been repeated
    repeatCount: MutableIntState,
// feedbackText — the feedback text shown to the user
    feedbackText: MutableState<String>,
// currentWord — the word being practiced
    currentWord: MutableState<String>,
// totalCharsAttempted — counter for the report
    totalCharsAttempted: MutableIntState,
// correctCharsAttempted — counter for the report
    correctCharsAttempted: MutableIntState,
// correctCharsSet — set of correctly typed letters
    correctCharsSet: MutableState<Set<Char>>,
// incorrectCharsSet — set of mistyped letters
    incorrectCharsSet: MutableState<Set<Char>>,
// totalWordsAttempted — counter for the report
    totalWordsAttempted: MutableIntState,
// correctWordsAttempted — counter for the report
    correctWordsAttempted: MutableIntState,
// feedbackColor — color of the feedback text
    feedbackColor: MutableState<Color>,
// morsePlayer — plays the Morse tones
    morsePlayer: MorsePlayer,
// practiceList — the list of words to practice
    practiceList: List<String>,
// audioJob — holds the background tone job
    audioJob: MutableState<Job?>,
// learnModeEnabled — whether learn mode is on
    learnModeEnabled: MutableState<Boolean>,
// interCharGapFactor — factor for the pause between characters
    interCharGapFactor: MutableFloatState,
// flashingChar — the character currently flashing
    flashingChar: MutableState<Char?>,
// c — the character that was clicked
    c: Char
) {
// If the exercise is not running, ignore the click
    if (!getIsRunning(isRunning)) return

// Read the clicked key and make sure it is upper case
    val char = c.uppercaseChar()

// If the user pressed backspace
    if (char == '\b') {
// If there is something to delete
        if (getCharIndex(charIndex) > 0) {
// Remove the last typed letter
            setUserTypedWord(userTypedWord, getUserTypedWord(userTypedWord).dropLast(1))
// Move back one position
            setCharIndex(charIndex, getCharIndex(charIndex) - 1)
// If repeats are on
            if (getRepeatsEnabled(repeatsEnabled)) {
                // Puts back the label in the form startNewExercise shows, e.g. "REPEAT 2/3" during
                // the second play.
                setFeedbackText(feedbackText, "REPEAT ${getRepeatCount(repeatCount)}/3")
            } else {
                // Without repeats, the label is cleared.
                setFeedbackText(feedbackText, "")
            }
        }
        // Backspace never touches the statistics, and at charIndex 0 it does nothing.
        return
    }

// If the user has not finished the current word yet
    if (getCharIndex(charIndex) < getCurrentWord(currentWord).length) {
// Get the letter that should have been typed
        val targetChar = getCurrentWord(currentWord)[getCharIndex(charIndex)]
// Add one to the total attempted letters for the report
        setTotalCharsAttempted(totalCharsAttempted, getTotalCharsAttempted(totalCharsAttempted) + 1)

// If the typed letter matches the target letter
        if (char == targetChar) {
// Add one to the correctly typed letters
            setCorrectCharsAttempted(correctCharsAttempted, getCorrectCharsAttempted(correctCharsAttempted) + 1)
// Remember that this letter was typed correctly
            setCorrectCharsSet(correctCharsSet, getCorrectCharsSet(correctCharsSet) + targetChar)
        } else {
// Otherwise remember that this letter was a mistake
            setIncorrectCharsSet(incorrectCharsSet, getIncorrectCharsSet(incorrectCharsSet) + targetChar)
        }

// Add the typed letter to the typed word
        setUserTypedWord(userTypedWord, getUserTypedWord(userTypedWord) + char)
// Move to the next letter
        setCharIndex(charIndex, getCharIndex(charIndex) + 1)

// If the user just finished the whole word
        if (getCharIndex(charIndex) == getCurrentWord(currentWord).length) {

// Add one to the total words for the report
            setTotalWordsAttempted(totalWordsAttempted, getTotalWordsAttempted(totalWordsAttempted) + 1)

// Show a green message if the word is perfect
            if (getUserTypedWord(userTypedWord) == getCurrentWord(currentWord)) {
                // Only a word whose every character matched counts here; "CQ" typed as "CX" adds 2
                // to attempted characters, 1 to correct characters and 0 to correct words.
                setCorrectWordsAttempted(correctWordsAttempted, getCorrectWordsAttempted(correctWordsAttempted) + 1)
                setFeedbackText(feedbackText, "PERFECT!")
                // The colour is written only here and in the mistake branch, so later labels keep
                // whichever of the two colours was set last.
                setFeedbackColor(feedbackColor, Color(0xFF66BB6A))
            } else {
// Show a red message if there was any mistake
                setFeedbackText(feedbackText, "MISTAKES DETECTED")
                // Any single wrong character marks the whole word as wrong, even when the rest
                // matched.
                setFeedbackColor(feedbackColor, Color(0xFFEF5350))
            }

// Wait, then start the next exercise automatically
            scope.launch {
// Pause so the user can read the feedback
                delay(2500)
// Only start the next exercise if the session is still running
                if (getIsRunning(isRunning)) {
                    // startNewExercise checks isRunning again itself and cancels any playback that
                    // is still running before it plays.
                    startNewExercise(
                        morsePlayer,
                        practiceList,
                        scope,
                        isRunning,
                        audioJob,
                        repeatsEnabled,
                        repeatCount,
                        currentWord,
                        learnModeEnabled,
                        charIndex,
                        userTypedWord,
                        feedbackText,
                        interCharGapFactor,
                        flashingChar
                    )
                }
            }
        }
    }
}

// Closes the report
private fun hideReport(
// showReport — turned off again to close the report
    showReport: MutableState<Boolean>
) {
// Turn off the report display
    setShowReport(showReport, false)
}

// Stats panel of the trainer screen: settings and accuracy on the left,
// incorrectly and correctly recognised characters on the right.
@Composable
fun StatsReport(
    learnModeEnabled: MutableState<Boolean>,
    repeatsEnabled: MutableState<Boolean>,
    interCharGapFactor: MutableFloatState,
    totalCharsAttempted: MutableIntState,
    correctCharsAttempted: MutableIntState,
    totalWordsAttempted: MutableIntState,
    correctWordsAttempted: MutableIntState,
    incorrectCharsSet: MutableState<Set<Char>>,
    correctCharsSet: MutableState<Set<Char>>
) {
            // Stats & Recognized Letters Reports
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Left column: settings and accuracy figures. The right column gets weight 1.2 to
                // leave room for the character lists.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Shows the settings used in the session, which could not change during it
                    // because the checkboxes were disabled.
                    ReportRow("Learn:", if (learnModeEnabled.value) "Checked" else "Unchecked")
                    ReportRow("Repeat x 3:", if (repeatsEnabled.value) "Checked" else "Unchecked")

                    // The same factor-times-60 used for playback, truncated: a factor of 12.7
                    // reports 762 ms.
                    val spacingMs = (interCharGapFactor.floatValue * 60f).toInt()
                    ReportRow("Spacing:", "$spacingMs ms")

                    Spacer(modifier = Modifier.height(12.dp))
                    // Integer division truncates: 7 correct out of 9 gives 700 / 9 = 77%. With
                    // nothing attempted it shows 0% instead of dividing by zero.
                    val charPercent = if (totalCharsAttempted.intValue > 0) (correctCharsAttempted.intValue * 100 / totalCharsAttempted.intValue) else 0
                    ReportRow("Chars:", "$charPercent% (${correctCharsAttempted.intValue}/${totalCharsAttempted.intValue})")

                    // Same truncating percentage for whole groups; e.g. 2 of 3 correct shows 66%.
                    val wordPercent = if (totalWordsAttempted.intValue > 0) (correctWordsAttempted.intValue * 100 / totalWordsAttempted.intValue) else 0
                    ReportRow("Groups:", "$wordPercent% (${correctWordsAttempted.intValue}/${totalWordsAttempted.intValue})")
                }

                Column(
                    modifier = Modifier.weight(1.2f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Lists the expected characters missed at least once, sorted by character
                    // code, so digits and punctuation come before letters.
                    Text("Incorrect (Needs focus):", color = Color(0xFFEF5350), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The set holds each character once, so a character missed many times is
                    // listed only once.
                    val incorrectStr = incorrectCharsSet.value.sorted().joinToString(", ")
                    Text(
                        text = if (incorrectStr.isEmpty()) "None" else incorrectStr,
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Correctly recognised:", color = Color(0xFF66BB6A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // A character that was both hit and missed appears only under Incorrect,
                    // because the missed set is subtracted first.
                    val correctStr = (correctCharsSet.value - incorrectCharsSet.value).sorted().joinToString(", ")
                    Text(
                        text = if (correctStr.isEmpty()) "None" else correctStr,
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )
                }
            }
}
