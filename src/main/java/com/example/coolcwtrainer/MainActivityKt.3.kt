package com.example.coolcwtrainer

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    ReportRow("Learn:", if (learnModeEnabled.value) "Checked" else "Unchecked")
                    ReportRow("Repeat x 3:", if (repeatsEnabled.value) "Checked" else "Unchecked")

                    // The factor scales a 60 ms base and the result is truncated. Example: 1.5
                    // gives 90 ms and 1.26 gives 75 ms.
                    val spacingMs = (interCharGapFactor.floatValue * 60f).toInt()
                    ReportRow("Spacing:", "$spacingMs ms")

                    Spacer(modifier = Modifier.height(12.dp))
                    // Integer division truncates rather than rounds, so 2 of 3 shows 66%. Zero
                    // attempts shows 0% instead of dividing by zero.
                    val charPercent = if (totalCharsAttempted.intValue > 0) (correctCharsAttempted.intValue * 100 / totalCharsAttempted.intValue) else 0
                    ReportRow("Chars:", "$charPercent% (${correctCharsAttempted.intValue}/${totalCharsAttempted.intValue})")

                    // This follows the same truncating, zero-guarded rule as the character
                    // percentage.
                    val wordPercent = if (totalWordsAttempted.intValue > 0) (correctWordsAttempted.intValue * 100 / totalWordsAttempted.intValue) else 0
                    ReportRow("Groups:", "$wordPercent% (${correctWordsAttempted.intValue}/${totalWordsAttempted.intValue})")
                }

                // The weights 1 and 1.2 give this column about 55% of the row's width after
                // spacing.
                Column(
                    modifier = Modifier.weight(1.2f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Incorrect (Needs focus):", color = Color(0xFFEF5350), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // The list is sorted by character code, so digits come before letters. An
                    // empty set shows "None".
                    val incorrectStr = incorrectCharsSet.value.sorted().joinToString(", ")
                    Text(
                        text = if (incorrectStr.isEmpty()) "None" else incorrectStr,
                        color = Color.White,
                        fontSize = 12.sp,
                        lineHeight = 16.sp
                    )

                    Spacer(modifier = Modifier.height(12.dp))
                    Text("Correctly recognised:", color = Color(0xFF66BB6A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    // Characters in both sets appear only under Incorrect, so one miss keeps a
                    // character out of this list even after later hits. Example: correct {A, B},
                    // incorrect {B} gives "A".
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
