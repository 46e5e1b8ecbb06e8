package com.example.coolcwtrainer

import kotlin.math.abs

private val MORSE = ("A.- B-... C-.-. D-.. E. F..-. G--. H.... I.. J.--- K-.- L.-.. M-- N-. O--- P.--. Q--.- " +
    "R.-. S... T- U..- V...- W.-- X-..- Y-.-- Z--.. 0----- 1.---- 2..--- 3...-- 4....- 5..... 6-.... " +
    "7--... 8---.. 9----. ,--..-- ..-.-.- /-..-.").split(" ").associate { it.drop(1) to it[0] }

/**
 * Test helper: 16-bit little-endian PCM decoded back from Morse, a 60 ms tone read as a dot, 180 ms
 * as a dash and 60 ms of silence as the gap inside a character; any other length gives '?'. Longer
 * silences end a character and are kept in [gapsMs].
 */
class Heard(pcm: ByteArray, sampleRate: Int) {
    val word: String
    val gapsMs = mutableListOf<Int>()

    init {
        val perMs = sampleRate / 1000
        val loud = List(pcm.size / 2 / perMs) { ms ->
            (0 until perMs).any { i ->
                val at = 2 * (ms * perMs + i)
                abs((pcm[at].toInt() and 0xFF) or (pcm[at + 1].toInt() shl 8)) > 1000
            }
        }
        val text = StringBuilder()
        var symbols = ""
        var start = 0
        while (start < loud.size) {
            var end = start
            while (end < loud.size && loud[end] == loud[start]) end++
            val ms = end - start
            if (loud[start]) {
                symbols += when (ms) { 60 -> '.'; 180 -> '-'; else -> '?' }
            } else if (ms != 60) {
                text.append(MORSE[symbols] ?: '?')
                symbols = ""
                gapsMs += ms
            }
            start = end
        }
        if (symbols.isNotEmpty()) text.append(MORSE[symbols] ?: '?')
        word = text.toString()
    }
}
