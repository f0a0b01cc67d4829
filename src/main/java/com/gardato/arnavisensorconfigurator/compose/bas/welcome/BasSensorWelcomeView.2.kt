/*
 * Drives a multi-step dialog through state holders supplied by the caller: a current step, a total
 * step count and a "don't show again" flag. Local click helpers move the step back or forward. At
 * the first and last step they call the cancel and confirm callbacks instead of moving. Label and
 * checkbox-row helpers read the same holders, so their text, image and color follow the latest
 * step and flag values.
 */
package com.gardato.arnavisensorconfigurator.compose.bas.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.red1

/**
 * Defaults start at step 1 of 2 with the flag off. Each omitted holder is built anew on every
 * call, so state persists only in holders the caller keeps.
 */
@Composable
fun BasSensorWelcomeView(
    modifier: Modifier = Modifier,
    step: MutableIntState = mutableIntStateOf(1),
    steps: MutableIntState = mutableIntStateOf(2),
    isDontShowAgainCheckbox: MutableState<Boolean> = mutableStateOf(false),
    onDontShowAgainChangeEvent: (Boolean) -> Unit = {},
    onCancelClick: () -> Unit = {},
    onConfirmClick: () -> Unit = {}
) {

    // The flag flips before the callback runs, so the callback receives the new value; false
    // becomes true and true is reported.
    fun toggleDontShowAgain() {
        isDontShowAgainCheckbox.value = !isDontShowAgainCheckbox.value
        onDontShowAgainChangeEvent(isDontShowAgainCheckbox.value)
    }

    @Composable
    fun RowScope.DontShowAgainRow() {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Image(
                painter = if (isDontShowAgainCheckbox.value) {
                    painterResource(R.drawable.checkbox_checked)
                } else {
                    painterResource(R.drawable.checkbox_unchecked)
                },
                contentDescription = "don't show again checkbox",
                modifier = Modifier.size(13.dp)
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = "Больше не показывать",
                color = if (isDontShowAgainCheckbox.value) colorResource(R.color.text1) else colorResource(R.color.gray),
                fontSize = 12.sp
            )
        }
    }

    // On the first step the button cancels, otherwise it goes one step back.
    fun onBackOrCancelClick() {
        // Step 1 is the lower bound, so cancelling replaces a decrement that would reach 0.
        if (step.intValue == 1) {
            onCancelClick()
        } else {
            step.intValue--
        }
    }

    @Composable
    fun RowScope.BackOrCancelLabel() {
        // This uses the same step-1 test as onBackOrCancelClick, so the label matches the action.
        Text(
            text = if (step.intValue == 1) "Отмена" else "Назад",
            color = if (step.intValue == 1) red1 else colorResource(R.color.blue),
            fontSize = 15.sp
        )
    }

    // On the last step the button confirms, otherwise it goes one step forward.
    fun onNextOrConfirmClick() {
        // Equality with steps marks the last step. With the defaults, step 1 advances to 2, and
        // step 2 confirms.
        if (step.intValue == steps.intValue) {
            onConfirmClick()
        } else {
            step.intValue++
        }
    }

    @Composable
    fun RowScope.NextOrConnectLabel() {
        // This mirrors the test in onNextOrConfirmClick, so the confirm text appears exactly when
        // a click would confirm.
        Text(
            text = if (step.intValue == steps.intValue) "Подключиться" else "Далее",
            color = colorResource(R.color.text1),
            fontSize = 15.sp
        )
    }

}
