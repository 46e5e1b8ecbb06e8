package com.example.coolcwtrainer

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Each pair reads or writes one Compose state holder. Writes recompose whatever reads that state.
 */
private fun readIsRunning(isRunning: MutableState<Boolean>): Boolean = isRunning.value

private fun writeIsRunning(isRunning: MutableState<Boolean>, value: Boolean) {
    isRunning.value = value
}

private fun readInterCharGapFactor(interCharGapFactor: MutableFloatState): Float =
    interCharGapFactor.floatValue

private fun writeInterCharGapFactor(interCharGapFactor: MutableFloatState, value: Float) {
    interCharGapFactor.floatValue = value
}

private fun readLearnModeEnabled(learnModeEnabled: MutableState<Boolean>): Boolean =
    learnModeEnabled.value

private fun writeLearnModeEnabled(learnModeEnabled: MutableState<Boolean>, value: Boolean) {
    learnModeEnabled.value = value
}

private fun readRepeatsEnabled(repeatsEnabled: MutableState<Boolean>): Boolean = repeatsEnabled.value

private fun writeRepeatsEnabled(repeatsEnabled: MutableState<Boolean>, value: Boolean) {
    repeatsEnabled.value = value
}

private fun readCurrentWord(currentWord: MutableState<String>): String = currentWord.value

private fun writeCurrentWord(currentWord: MutableState<String>, value: String) {
    currentWord.value = value
}

private fun readRepeatCount(repeatCount: MutableIntState): Int = repeatCount.intValue

private fun writeRepeatCount(repeatCount: MutableIntState, value: Int) {
    repeatCount.intValue = value
}

private fun readCharIndex(charIndex: MutableIntState): Int = charIndex.intValue

private fun writeCharIndex(charIndex: MutableIntState, value: Int) {
    charIndex.intValue = value
}

private fun readUserTypedWord(userTypedWord: MutableState<String>): String = userTypedWord.value

private fun writeUserTypedWord(userTypedWord: MutableState<String>, value: String) {
    userTypedWord.value = value
}

fun readFlashingChar(flashingChar: MutableState<Char?>): Char? = flashingChar.value

fun writeFlashingChar(flashingChar: MutableState<Char?>, value: Char?) {
    flashingChar.value = value
}

private fun readFeedbackText(feedbackText: MutableState<String>): String = feedbackText.value

private fun writeFeedbackText(feedbackText: MutableState<String>, value: String) {
    feedbackText.value = value
}

private fun readFeedbackColor(feedbackColor: MutableState<Color>): Color = feedbackColor.value

private fun writeFeedbackColor(feedbackColor: MutableState<Color>, value: Color) {
    feedbackColor.value = value
}

private fun readTotalCharsAttempted(totalCharsAttempted: MutableIntState): Int =
    totalCharsAttempted.intValue

private fun writeTotalCharsAttempted(totalCharsAttempted: MutableIntState, value: Int) {
    totalCharsAttempted.intValue = value
}

private fun readCorrectCharsAttempted(correctCharsAttempted: MutableIntState): Int =
    correctCharsAttempted.intValue

private fun writeCorrectCharsAttempted(correctCharsAttempted: MutableIntState, value: Int) {
    correctCharsAttempted.intValue = value
}

private fun readTotalWordsAttempted(totalWordsAttempted: MutableIntState): Int =
    totalWordsAttempted.intValue

private fun writeTotalWordsAttempted(totalWordsAttempted: MutableIntState, value: Int) {
    totalWordsAttempted.intValue = value
}

private fun readCorrectWordsAttempted(correctWordsAttempted: MutableIntState): Int =
    correctWordsAttempted.intValue

private fun writeCorrectWordsAttempted(correctWordsAttempted: MutableIntState, value: Int) {
    correctWordsAttempted.intValue = value
}

private fun readCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>): Set<Char> =
    correctCharsSet.value

private fun writeCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>, value: Set<Char>) {
    correctCharsSet.value = value
}

private fun readIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>): Set<Char> =
    incorrectCharsSet.value

private fun writeIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>, value: Set<Char>) {
    incorrectCharsSet.value = value
}

private fun readShowReport(showReport: MutableState<Boolean>): Boolean = showReport.value

private fun writeShowReport(showReport: MutableState<Boolean>, value: Boolean) {
    showReport.value = value
}

private fun readAudioJob(audioJob: MutableState<Job?>): Job? = audioJob.value

private fun writeAudioJob(audioJob: MutableState<Job?>, value: Job?) {
    audioJob.value = value
}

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
    // Does nothing unless a session is running, so a stop followed by a late call cannot restart
    // playback.
    if (!readIsRunning(isRunning)) return

    // Cancels the previous job and stops the player before starting a new one, so two words never
    // play over each other.
    readAudioJob(audioJob)?.cancel()
    morsePlayer.stop()

    // A word plays at most three times. An empty current word (no exercise yet) always leads to
    // picking a new word.
    val shouldRepeat = readRepeatsEnabled(repeatsEnabled) &&
            readRepeatCount(repeatCount) < 3 &&
            readCurrentWord(currentWord).isNotEmpty()

    if (shouldRepeat) {
        writeRepeatCount(repeatCount, readRepeatCount(repeatCount) + 1)
    } else {
        val nextWord = if (readLearnModeEnabled(learnModeEnabled)) {
            // random() throws NoSuchElementException if practiceList holds no word of length 2 or
            // less, or is empty.
            practiceList.filter { it.length <= 2 }.random()
        } else {
            practiceList.random()
        }

        writeCurrentWord(currentWord, nextWord)
        // The count includes the first play, so a word goes 1, 2, 3 and the next call picks a new
        // word.
        writeRepeatCount(repeatCount, 1)
    }

    // Typed input and position are cleared on repeats too, so each play of a word starts a fresh
    // answer.
    writeCharIndex(charIndex, 0)
    writeUserTypedWord(userTypedWord, "")
    // When repeats are enabled this shows e.g. "REPEAT 2/3" on the second play, and it is cleared
    // when repeats are off.
    writeFeedbackText(
        feedbackText,
        if (readRepeatsEnabled(repeatsEnabled)) "REPEAT ${readRepeatCount(repeatCount)}/3" else ""
    )

    writeAudioJob(audioJob, scope.launch {
        morsePlayer.playWord(
            readCurrentWord(currentWord),
            (60f * readInterCharGapFactor(interCharGapFactor)).toLong()
        ) { char ->
            // In learn mode, characters of short words are flashed while they play
            if (readLearnModeEnabled(learnModeEnabled) && readCurrentWord(currentWord).length <= 2) {
                // The flash runs in its own coroutine under scope, not under audioJob, so
                // cancelling audioJob does not cancel a flash already started.
                scope.launch { showFlashingChar(char, flashingChar) }
            }
        }
    })
}
