/*
 * Plays words through MorsePlayer and decodes, with Heard, all the audio the host's AudioTrack
 * received. All tracks go into one buffer, so a later word adds to what earlier ones left.
 */
package com.example.coolcwtrainer

import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class MorsePlayerTest {
    private val pcm = ByteArrayOutputStream()
    private var sampleRate = 0

    init {
        ShadowAudioTrack.addAudioDataListener { _, bytes, format ->
            synchronized(pcm) {
                pcm.write(bytes)
                sampleRate = format.sampleRate
            }
        }
    }

    private fun heard() = synchronized(pcm) { Heard(pcm.toByteArray(), sampleRate) }

    @Test
    fun playsEachCharacterInMorseWithTheGivenGap() = runBlocking {
        val started = StringBuilder()
        // Six characters give five gaps of the 240 ms asked for.
        MorsePlayer().playWord("CQ5/,.", 240) { started.append(it) }
        assertEquals("CQ5/,.", started.toString())
        assertEquals("CQ5/,.", heard().word)
        assertEquals(List(5) { 240 }, heard().gapsMs)
    }

    @Test
    fun stopOrCancelEndsTheWord() = runBlocking {
        val player = MorsePlayer()
        // onChar runs before a character's samples are built, so stopping at 'A' leaves only P
        // heard.
        player.playWord("PARIS", 180) { if (it == 'A') player.stop() }
        assertEquals("P", heard().word)
        // Cancelling at 'A' ends the second word before its write, so the shared buffer holds P, a
        // 180 ms gap, then P.
        launch { player.playWord("PARIS", 180) { if (it == 'A') cancel() } }.join()
        assertEquals("PP", heard().word)
    }
}
