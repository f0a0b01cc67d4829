/*
 * Shows a modal confirmation dialog with a confirm and a cancel button, each wired to a
 * caller-supplied callback. The dialog keeps no visibility state, so the caller shows it by
 * composing it and hides it by no longer composing it, usually from inside those callbacks.
 */
package com.gardato.arnavisensorconfigurator.compose.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

@Composable
fun ConfirmDialogView(
    onCloseEvent: () -> Unit = {},
    onConfirmEvent: () -> Unit = {},
    text: String? = null
) {
    // Default properties leave back-press and outside-tap dismissal enabled, and both of those
    // call onDismissRequest.
    val properties = DialogProperties()

    // The cancel button and onDismissRequest share onCloseEvent, so the caller cannot tell cancel,
    // back-press and outside tap apart. A null text falls back to the built-in question.
    AlertDialog(
        onDismissRequest = onCloseEvent,
        confirmButton = {
            Button(
                onClick = onConfirmEvent,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.blue),
                )
            ) { Text(text = "Да") }
        },
        dismissButton = {
            Button(
                onClick = onCloseEvent,
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(R.color.primary_variant),
                    contentColor = colorResource(R.color.blue)
                )
            ) { Text(text = "Отмена") }
        },
        title = { Text(text = "Подтверждение") },
        text = {
            Text(
                text = text ?: "Вы уверены?",
                fontSize = 17.sp
            )
        },
        containerColor = colorResource(R.color.secondary),
        properties = properties
    )
}

/**
 * Uses every default, so the preview shows the fallback question and buttons that do nothing.
 */
@Preview
@Composable
fun ConfirmDialogViewPreview() {
    ArnaviSensorConfiguratorTheme {
        ConfirmDialogView()
    }
}
