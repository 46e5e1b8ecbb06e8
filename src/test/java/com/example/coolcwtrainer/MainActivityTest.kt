/*
 * Drives MainActivity in Robolectric through Compose clicks and the virtual main clock, checking
 * both what the screen shows and what reached the host's AudioTrack. A ShadowAudioTrack listener
 * collects every chunk MorsePlayer writes, one buffer per track. played decodes the newest track
 * with Heard once it matches the slots on screen. Tests press START, wait with played, type the
 * word back key by key and get past the pause between words with pause.
 */
package com.example.coolcwtrainer

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w640dp-h400dp-land")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    // What the host's AudioTrack received, one entry per track (MorsePlayer takes one per word).
    private val tracks = LinkedHashMap<Any, ByteArrayOutputStream>()
    private var sampleRate = 0

    init {
        // The listener can run on the thread that writes the samples, so every access to tracks
        // and sampleRate is synchronized. Keying by the track object keeps each word apart, since
        // MorsePlayer builds a new track for each word.
        ShadowAudioTrack.addAudioDataListener { track, bytes, format ->
            synchronized(tracks) {
                tracks.getOrPut(track) { ByteArrayOutputStream() }.write(bytes)
                sampleRate = format.sampleRate
            }
        }
    }

    /**
     * Decodes every track so far, in the order each first received data.
     */
    private fun heard() = synchronized(tracks) { tracks.values.map { Heard(it.toByteArray(), sampleRate) } }

    /**
     * Text of the first node the matcher finds, or null when none does; the scoring test reads its
     * span styles.
     */
    private fun text(matcher: SemanticsMatcher) = rule.onAllNodes(matcher).fetchSemanticsNodes()
        .firstOrNull()?.config?.get(SemanticsProperties.Text)?.firstOrNull()

    // The word's slots, "_ _ " for two characters with nothing typed.
    private fun slots() = text(hasText("_", substring = true))?.text.orEmpty()

    private fun click(label: String) = rule.onNodeWithText(label).performClick()

    /** Waits until the [count]th word has been played whole, and returns it. */
    private fun played(count: Int): Heard {
        // Waits for exactly count tracks, with the newest decoding to one character per slot, so a
        // word still being written is not returned.
        rule.waitUntil { heard().let { it.size == count && it.last().word.length == slots().length / 2 } }
        return heard().last()
    }

    private fun type(word: String) = word.forEach { click(it.toString()) }

    /**
     * Changes only the last character, so the result always differs: "AB" becomes "AE" and "E"
     * becomes "T".
     */
    private fun wrong(word: String) = word.dropLast(1) + if (word.last() == 'E') 'T' else 'E'

    /**
     * Two and a half seconds of virtual time is enough to end the pause after a scored word. The
     * scoring test still sees the result at 2.4 s and the next word by 2.5 s.
     */
    private fun pause() = rule.mainClock.advanceTimeBy(2500)

    private companion object {
        // Every key label the keyboard shows; played characters must be among them.
        const val KEYS = "1234567890QWERTYUIOPASDFGHJKLZXCVBNM,./"
    }

    @Test
    fun startShowsTheTrainerScreen() {
        listOf(
            "COOL CW Ops trainer", "Learn", " Max 2 character groups", "Repeat x 3",
            "Character spacing: 3", "START", "READY TO TRAIN", "Copyright N0CALL Version 26.03.31 1000"
        ).forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        KEYS.forEach { rule.onNodeWithText(it.toString()).assertExists() }
        rule.onAllNodes(isToggleable())[0].assertIsOn()
    }

    @Test
    fun startPlaysAShortWordInMorseAndShowsItsSlots() {
        click("START")
        val word = played(1)
        assertTrue(word.word, word.word.length in 1..2 && word.word.all { it in KEYS })
        // A word of n characters has n - 1 gaps, each 180 ms at the default spacing of 3.
        assertEquals(List(word.word.length - 1) { 180 }, word.gapsMs)
        rule.onNodeWithText("STOP").assertExists()
        rule.onNodeWithText("\u2190").assertExists()
    }

    @Test
    fun typingScoresTheWordAndTheNextFollowsAfterThePause() {
        click("START")
        type(played(1).word)
        rule.onNodeWithText("PERFECT!").assertExists()
        rule.mainClock.advanceTimeBy(2400)
        rule.onNodeWithText("PERFECT!").assertExists()
        rule.mainClock.advanceTimeBy(100)
        val next = played(2).word
        rule.onNodeWithText("PERFECT!").assertDoesNotExist()
        type(wrong(next))
        rule.onNodeWithText("MISTAKES DETECTED").assertExists()
        val colours = text(hasText(wrong(next).map { "$it " }.joinToString("")))!!.spanStyles.map { it.item.color }
        // Every slot but the last is green, and the wrong last one is red.
        assertEquals(List(next.length - 1) { Color(0xFF66BB6A) } + Color(0xFFEF5350), colours)
    }

    @Test
    fun backspaceRemovesTheLastTypedCharacter() {
        click("START")
        val word = played(1).word
        type(word)
        click("\u2190")
        assertEquals(word.dropLast(1).map { "$it " }.joinToString("") + "_ ", slots())
        rule.onNodeWithText("PERFECT!").assertDoesNotExist()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun learnModeSwitchesIsLockedWhileRunningAndFlashesThePlayedKey() {
        click("Learn")
        rule.onNodeWithText(" Max 2 character groups", useUnmergedTree = true).assertDoesNotExist()
        // Clicking the Learn label turned the first toggle off and hid the group hint; clicking
        // the toggle itself turns it back on.
        rule.onAllNodes(isToggleable())[0].performClick().assertIsOn()
        val started = rule.mainClock.currentTime
        click("START")
        click("Learn")
        // While running, clicking the label changes nothing and the toggle is disabled.
        rule.onAllNodes(isToggleable())[0].assertIsOn().assertIsNotEnabled()
        val key = played(1).word.last().toString()
        // Sets the clock to 1150 ms after START was pressed, when the played key should be lit
        // orange; 500 ms later it should be grey again.
        rule.mainClock.advanceTimeBy(started + 1150 - rule.mainClock.currentTime)
        assertEquals(0xFFFFA726.toInt(), keyColour(key))
        rule.mainClock.advanceTimeBy(500)
        assertEquals(0xFF333333.toInt(), keyColour(key))
    }

    private fun keyColour(key: String): Int {
        val bounds = rule.onNodeWithText(key).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // Draws the whole window and reads one pixel 6 px inside the key's left edge at its
        // vertical centre, away from its label.
        return bitmap.getPixel(bounds.left.toInt() + 6, bounds.center.y.toInt())
    }

    @Test
    fun repeatPlaysEachWordThreeTimes() {
        click("Repeat x 3")
        val repeat = rule.onAllNodes(isToggleable())[1].assertIsOn()
        repeat.performClick().assertIsOff().performClick().assertIsOn()
        click("START")
        repeat.assertIsNotEnabled()
        val word = played(1).word
        rule.onNodeWithText("REPEAT 1/3").assertExists()
        for (count in 2..3) {
            type(word)
            pause()
            assertEquals(word, played(count).word)
            rule.onNodeWithText("REPEAT $count/3").assertExists()
        }
        type(played(3).word)
        pause()
        // After the third play a new word starts, so backspace after its PERFECT! shows the
        // counter back at 1/3.
        type(played(4).word)
        rule.onNodeWithText("PERFECT!").assertExists()
        click("\u2190")
        rule.onNodeWithText("REPEAT 1/3").assertExists()
    }

    @Test
    fun spacingSliderSetsTheGapBetweenCharacters() {
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(10.4f) }
        rule.onNodeWithText("Character spacing: 10").assertExists()
        click("START")
        var count = 1
        var word = played(count)
        // Gaps exist only between characters, so words are typed and skipped until one has two
        // characters, which gives exactly one gap.
        while (word.word.length < 2) {
            type(word.word)
            pause()
            word = played(++count)
        }
        assertEquals(listOf(624), word.gapsMs)
    }

    @Test
    fun stopEndsTheSessionAndOpensTheReport() {
        click("START")
        type(played(1).word)
        click("STOP")
        // STOP opens the report dialog. Two pauses later the screen shows STOPPED, the backspace
        // key is gone, no second word was played and the slots are empty.
        rule.onNode(isDialog()).assertExists()
        pause()
        pause()
        rule.onNodeWithText("STOPPED").assertExists()
        rule.onNodeWithText("START").assertExists()
        rule.onNodeWithText("\u2190").assertDoesNotExist()
        assertEquals(1, heard().size)
        assertEquals("", slots())
    }

    @Test
    fun reportShowsTheSessionsFiguresAndCloses() {
        click("START")
        val first = played(1).word
        type(first)
        pause()
        val second = played(2).word
        type(wrong(second))
        click("STOP")
        val total = first.length + second.length
        // Characters heard right are those of both words except the wrong last one, which is
        // removed even if it also appears elsewhere.
        val correct = (first + second.dropLast(1)).toSet() - second.last()
        // Example: first "AB" typed right and second "CD" typed "CE" give 4 characters and "75%
        // (3/4)" characters right. Words right are "50% (1/2)", "D" is missed and "A, B, C" are
        // right. "None" shows when no character was right.
        listOf(
            "Checked", "Unchecked", "180 ms", "${(total - 1) * 100 / total}% (${total - 1}/$total)",
            "50% (1/2)", second.last().toString(), correct.sorted().joinToString(", ").ifEmpty { "None" }
        ).forEach { rule.onAllNodes(hasText(it) and hasAnyAncestor(isDialog()))[0].assertExists() }
        click("CLOSE")
        rule.onNode(isDialog()).assertDoesNotExist()
        // A session stopped before any word was typed reports both percentages as "0% (0/0)", and
        // the back key closes the report.
        click("START")
        click("STOP")
        rule.onAllNodesWithText("0% (0/0)").assertCountEquals(2)
        Espresso.pressBack()
        rule.onNode(isDialog()).assertDoesNotExist()
    }
}
