/*
 * Shows a modal alert with a fixed title, the caller's error text and one confirm button, plus a
 * themed preview. It keeps no state of its own, so the caller must stop composing it once
 * onCloseEvent fires.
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

/**
 * View диалога отображения ошибки
 */
@Composable
fun ErrorDialogView(errorText: String = "Ошибка", onCloseEvent: () -> Unit = {}) {
    // The dismiss request and the button both call onCloseEvent, so there is one close path. With
    // the default empty lambda nothing removes the dialog.
    AlertDialog(
        onDismissRequest = { onCloseEvent() },
        confirmButton = {
            Button(
                onClick = { onCloseEvent() },
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(id = R.color.blue))
            ) {
                Text(text = "Ок")
            }
        },
        title = {
            Text(text = "Ошибка")
        },
        text = {
            Text(
                text = errorText,
                fontSize = 17.sp,
            )
        },
        containerColor = colorResource(id = R.color.secondary),
        properties = DialogProperties()
    )
}

@Preview
@Composable
fun ErrorDialogViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // The preview uses the default arguments, so it shows the default error text and closing
        // does nothing.
        ErrorDialogView()
    }
}
