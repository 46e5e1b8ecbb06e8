package com.example.coolcwtrainer

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

// Centered button row below the session report; clicking the button hides the report.
@Composable
private fun ReportDismissBox(
    showReportState: MutableState<Boolean>,
    closeButtonContent: @Composable RowScope.() -> Unit
) {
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
 * Flips the stored value, for clicks on the row or label. The checked-change handler below instead
 * sets whatever value the checkbox reports.
 */
private fun onLearnModeToggle(learnModeEnabledState: MutableState<Boolean>) {
    setLearnModeEnabled(learnModeEnabledState, !getLearnModeEnabled(learnModeEnabledState))
}

private fun onLearnModeCheckedChange(learnModeEnabledState: MutableState<Boolean>, checked: Boolean) {
    setLearnModeEnabled(learnModeEnabledState, checked)
}

/**
 * Same toggle versus checked-change split as learn mode, applied to the repeats setting.
 */
private fun onRepeatsToggle(repeatsEnabledState: MutableState<Boolean>) {
    setRepeatsEnabled(repeatsEnabledState, !getRepeatsEnabled(repeatsEnabledState))
}

private fun onRepeatsCheckedChange(repeatsEnabledState: MutableState<Boolean>, checked: Boolean) {
    setRepeatsEnabled(repeatsEnabledState, checked)
}

/**
 * The new gap factor is stored as-is, with no clamping here. It is read when the next exercise is
 * started.
 */
private fun onInterCharGapFactorChange(interCharGapFactorState: MutableFloatState, value: Float) {
    setInterCharGapFactor(interCharGapFactorState, value)
}

@Composable
private fun RowScope.StartStopLabel(isRunningState: MutableState<Boolean>) {
    // The same button both starts and stops, so its label must follow the running state that
    // onStartStopClick branches on.
    val label = if (getIsRunning(isRunningState)) "STOP" else "START"
    Text(text = label, color = Color.Black, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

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
    // Stopping keeps the attempt counters and character sets intact, so the report shown
    // afterwards reads the finished session's totals; they are only zeroed when the next session
    // starts.
    if (getIsRunning(isRunningState)) {
        setIsRunning(isRunningState, false)
        // The running flag is cleared before the audio job is cancelled and the player is stopped,
        // so all three agree that the session is over. The job may be null if nothing has played
        // yet.
        getAudioJob(audioJobState)?.cancel()
        morsePlayer.stop()
        setCurrentWord(currentWordState, "")
        setRepeatCount(repeatCountState, 0)
        setFeedbackText(feedbackTextState, "STOPPED")
        setFlashingChar(flashingCharState, null)
        // Only the stop path opens the report. ReportDismissBox is the place that hides it again.
        setShowReport(showReportState, true)
    } else {
        // All statistics are reset before the running flag is set and the first exercise begins,
        // so no result from the earlier session leaks into the new one.
        setTotalCharsAttempted(totalCharsAttemptedState, 0)
        setCorrectCharsAttempted(correctCharsAttemptedState, 0)
        setTotalWordsAttempted(totalWordsAttemptedState, 0)
        setCorrectWordsAttempted(correctWordsAttemptedState, 0)
        setCorrectCharsSet(correctCharsSetState, emptySet())
        setIncorrectCharsSet(incorrectCharsSetState, emptySet())
        setIsRunning(isRunningState, true)
        // The repeat count is zeroed on both start and stop, so the first word of a session always
        // begins its repeats from zero.
        setRepeatCount(repeatCountState, 0)
        startNewExercise(
            morsePlayer, practiceList, scope, isRunningState, audioJobState, repeatsEnabledState,
            repeatCountState, currentWordState, learnModeEnabledState, charIndexState,
            userTypedWordState, feedbackTextState, interCharGapFactorState, flashingCharState
        )
    }
}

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
