package com.example.coolcwtrainer

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Counts the flashes begun, so that a flash knows whether a newer one began after it.
private var flashCount = 0

suspend fun flashChar(char: Char, flashingChar: MutableState<Char?>) {
    delay(1000) // 1 sekunda opóźnienia przed mignięciem
    val flash = ++flashCount
    flashingChar.value = char
    delay(300) // 300ms na widoczność
    // Only clear if no newer character replaced this one during the 300 ms, so an overlapping
    // call's flash stays visible.
    if (flashingChar.value == char && flash == flashCount) { // Sprawdź, czy znak wciąż jest ten sam
        flashingChar.value = null
    }
}
