package com.example.coolcwtrainer

import android.media.AudioFormat
import android.media.AudioTrack
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import kotlin.math.PI
import kotlin.math.sin

/**
 * Plays words in Morse code as a sine tone through an AudioTrack: a dot lasts DOT_MS, a dash three
 * dots, one dot of silence separates the elements of a character and the caller's gap separates
 * the characters.
 */
class MorsePlayer {
    @Volatile
    private var track: AudioTrack? = null

    /**
     * Plays [word], calling [onChar] with each character as its tones start. The samples are written
     * off the main thread; cancelling the calling coroutine ends the word.
     */
    suspend fun playWord(word: String, charGapMs: Long, onChar: (Char) -> Unit) {
        stop()
        val track = newTrack().also { track = it }
        track.play()
        for ((index, char) in word.withIndex()) {
            val code = CODES[char.uppercaseChar()] ?: continue
            onChar(char)
            val pcm = ByteArrayOutputStream()
            code.forEachIndexed { element, symbol ->
                if (element > 0) pcm.silence(DOT_MS)
                pcm.tone(if (symbol == '-') 3 * DOT_MS else DOT_MS)
            }
            if (index < word.length - 1) pcm.silence(charGapMs)
            val bytes = pcm.toByteArray()
            withContext(Dispatchers.IO) { track.write(bytes, 0, bytes.size) }
        }
    }

    /** Silences what is playing at once and frees its track. */
    fun stop() {
        track?.let {
            track = null
            it.pause()
            it.flush()
            it.release()
        }
    }

    /** Frees the audio when the owner is done with the player. */
    fun release() = stop()

    private fun newTrack(): AudioTrack {
        val format = AudioFormat.Builder()
            .setSampleRate(SAMPLE_RATE)
            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .build()
        return AudioTrack.Builder()
            .setAudioFormat(format)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(
                AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            )
            .build()
    }

    // 16-bit PCM, little-endian, as AudioTrack.write(ByteArray) takes it.
    private fun ByteArrayOutputStream.tone(ms: Long) = samples(ms) { i ->
        (AMPLITUDE * sin(2 * PI * TONE_HZ * i / SAMPLE_RATE)).toInt()
    }

    private fun ByteArrayOutputStream.silence(ms: Long) = samples(ms) { 0 }

    private inline fun ByteArrayOutputStream.samples(ms: Long, value: (Int) -> Int) {
        for (i in 0 until (ms * SAMPLE_RATE / 1000).toInt()) {
            val sample = value(i)
            write(sample and 0xFF)
            write(sample shr 8 and 0xFF)
        }
    }

    private companion object {
        const val DOT_MS = 60L
        const val SAMPLE_RATE = 8000
        const val TONE_HZ = 700.0
        const val AMPLITUDE = 16000.0

        val CODES = mapOf(
            'A' to ".-", 'B' to "-...", 'C' to "-.-.", 'D' to "-..", 'E' to ".", 'F' to "..-.",
            'G' to "--.", 'H' to "....", 'I' to "..", 'J' to ".---", 'K' to "-.-", 'L' to ".-..",
            'M' to "--", 'N' to "-.", 'O' to "---", 'P' to ".--.", 'Q' to "--.-", 'R' to ".-.",
            'S' to "...", 'T' to "-", 'U' to "..-", 'V' to "...-", 'W' to ".--", 'X' to "-..-",
            'Y' to "-.--", 'Z' to "--..",
            '0' to "-----", '1' to ".----", '2' to "..---", '3' to "...--", '4' to "....-",
            '5' to ".....", '6' to "-....", '7' to "--...", '8' to "---..", '9' to "----.",
            ',' to "--..--", '.' to ".-.-.-", '/' to "-..-."
        )
    }
}
