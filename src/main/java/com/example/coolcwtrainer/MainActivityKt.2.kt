package com.example.coolcwtrainer

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Keyboard handling of the CW trainer screen: it takes a typed character,
// checks it against the current word, updates the statistics and feedback,
// and starts the next exercise after a pause when a word is finished.
// Members used here and declared elsewhere in this file:
//   private fun getIsRunning(isRunning: MutableState<Boolean>): Boolean
//   private fun getRepeatsEnabled(repeatsEnabled: MutableState<Boolean>): Boolean
//   private fun getCurrentWord(currentWord: MutableState<String>): String
//   private fun getRepeatCount(repeatCount: MutableIntState): Int
//   private fun getCharIndex(charIndex: MutableIntState): Int
//   private fun setCharIndex(charIndex: MutableIntState, i: Int)
//   private fun getUserTypedWord(userTypedWord: MutableState<String>): String
//   private fun setUserTypedWord(userTypedWord: MutableState<String>, s: String)
//   private fun setFeedbackText(feedbackText: MutableState<String>, s: String)
//   private fun setFeedbackColor(feedbackColor: MutableState<Color>, color: Color)
//   private fun getTotalCharsAttempted(totalCharsAttempted: MutableIntState): Int
//   private fun setTotalCharsAttempted(totalCharsAttempted: MutableIntState, i: Int)
//   private fun getCorrectCharsAttempted(correctCharsAttempted: MutableIntState): Int
//   private fun setCorrectCharsAttempted(correctCharsAttempted: MutableIntState, i: Int)
//   private fun getTotalWordsAttempted(totalWordsAttempted: MutableIntState): Int
//   private fun setTotalWordsAttempted(totalWordsAttempted: MutableIntState, i: Int)
//   private fun getCorrectWordsAttempted(correctWordsAttempted: MutableIntState): Int
//   private fun setCorrectWordsAttempted(correctWordsAttempted: MutableIntState, i: Int)
//   private fun getCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>): Set<Char>
//   private fun setCorrectCharsSet(correctCharsSet: MutableState<Set<Char>>, set: Set<Char>)
//   private fun getIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>): Set<Char>
//   private fun setIncorrectCharsSet(incorrectCharsSet: MutableState<Set<Char>>, set: Set<Char>)
//   private fun setShowReport(showReport: MutableState<Boolean>, z: Boolean)
//   private fun startNewExercise(morsePlayer: MorsePlayer, practiceList: List<String>, scope: CoroutineScope, isRunning: MutableState<Boolean>, audioJob: MutableState<Job>, repeatsEnabled: MutableState<Boolean>, repeatCount: MutableIntState, currentWord: MutableState<String>, learnModeEnabled: MutableState<Boolean>, charIndex: MutableIntState, userTypedWord: MutableState<String>, feedbackText: MutableState<String>, interCharGapFactor: MutableFloatState, flashingChar: MutableState<Char>)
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
    audioJob: MutableState<Job>,
// learnModeEnabled — whether learn mode is on
    learnModeEnabled: MutableState<Boolean>,
// interCharGapFactor — factor for the pause between characters
    interCharGapFactor: MutableFloatState,
// flashingChar — the character currently flashing
    flashingChar: MutableState<Char>,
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
                // After a deletion, the word-result feedback is replaced. With repeats on, it
                // shows the repeat counter against a fixed maximum of 3, for example "REPEAT 2/3".
                setFeedbackText(feedbackText, "REPEAT ${getRepeatCount(repeatCount)}/3")
            } else {
                // With repeats off, deleting clears any shown feedback instead.
                setFeedbackText(feedbackText, "")
            }
        }
        // Backspace always returns here, even when nothing was typed. So '\b' is never counted as
        // an attempt, never compared with the word and never added to the typed word.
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
                // A word counts as correct only when the whole typed string equals it. Keys are
                // upper-cased before matching and the comparison is case-sensitive, so a
                // lower-case letter in the word can never match. For example, with the word "CAT"
                // and the typed "CAX", the counts are 3 chars attempted, 2 correct and 1 word
                // attempted with 0 correct, and 'T' goes into the incorrect set. The sets are
                // keyed by the expected letter, so one letter can be in both sets. An empty word
                // never reaches this point, because the index check before it fails at 0.
                setCorrectWordsAttempted(correctWordsAttempted, getCorrectWordsAttempted(correctWordsAttempted) + 1)
                // The result message replaces any repeat counter text until the next exercise or a
                // backspace changes it.
                setFeedbackText(feedbackText, "PERFECT!")
                // This is an ARGB value with full alpha, so the green is opaque.
                setFeedbackColor(feedbackColor, Color(0xFF66BB6A))
            } else {
// Show a red message if there was any mistake
                setFeedbackText(feedbackText, "MISTAKES DETECTED")
                // This is an opaque ARGB red. It is shown for any word with at least one
                // mismatched letter.
                setFeedbackColor(feedbackColor, Color(0xFFEF5350))
            }

// Wait, then start the next exercise automatically
            scope.launch {
// Pause so the user can read the feedback
                delay(2500)
// Only start the next exercise if the session is still running
                if (getIsRunning(isRunning)) {
                    // The word is checked again after the 2500 ms pause, so stopping the session
                    // during it keeps a new exercise from starting. While waiting, charIndex
                    // equals the word length, so letter keys fail the length check and are
                    // ignored. Backspace still lowers the index during the pause.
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
