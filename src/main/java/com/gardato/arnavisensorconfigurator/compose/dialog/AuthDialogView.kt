/*
 * Shows a modal password prompt whose field starts filled with eight zeros and accepts at most
 * eight characters. Typing updates remembered state, and the confirm button checks the length, so
 * only an eight-character password reaches onConfirmEvent. A shorter one puts the field into error
 * state with a message under it. The cancel button and dialog dismissal both call onCloseEvent, so
 * the caller decides when the dialog goes away.
 */
package com.gardato.arnavisensorconfigurator.compose.dialog

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.red1

@Composable
fun AuthDialogView(
    onCloseEvent: () -> Unit = {},
    onConfirmEvent: (password: String) -> Unit = {},
) {
    // Starts with an eight-character default so that confirming at once passes the length check;
    // remember keeps edits across recompositions but not after the dialog leaves composition.
    var password by remember { mutableStateOf("00000000") }
    // The error flag and message drive isError and supportingText, and only the confirm handler
    // sets them.
    var isPasswordError by remember { mutableStateOf(false) }
    var errorPasswordText by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = { onCloseEvent() },
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.blue),
                ),
                onClick = {
                    // The password must be exactly 8 characters long
                    if (password.length < 8) {
                        isPasswordError = true
                        errorPasswordText = "Пароль должен быть 8 символов"
                        // Leaves the onClick lambda early so onConfirmEvent is skipped: a
                        // 5-character entry shows the error and sends nothing to the caller.
                        return@Button
                    }

                    onConfirmEvent(password)
                },
            ) {
                Text(text = "Ок")
            }
        },
        dismissButton = {
            Button(
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.primary_variant),
                    contentColor = colorResource(id = R.color.blue),
                ),
                onClick = { onCloseEvent() },
            ) {
                Text(text = "Отмена")
            }
        },
        title = {
            Text(text = "Авторизация")
        },
        text = {
            TextField(
                value = password,
                textStyle = TextStyle(
                    fontSize = 17.sp,
                ),
                label = {
                    Text(text = "Пароль")
                },
                supportingText = {
                    if (!isPasswordError) {
                        // With no error, the lambda emits nothing, so no supporting line is drawn
                        // under the field.
                        return@TextField
                    }

                    Text(
                        text = errorPasswordText,
                        color = red1
                    )
                },
                onValueChange = {
                    // Input longer than 8 characters is ignored
                    if (it.length > 8) {
                        // Rejecting the change keeps the previous value in state, so a ninth typed
                        // character, or a longer paste, is dropped whole.
                        return@TextField
                    }

                    password = it
                },
                isError = isPasswordError,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = colorResource(id = R.color.primary_variant),
                    unfocusedContainerColor = colorResource(id = R.color.primary_variant),
                )
            )
        },
        containerColor = colorResource(R.color.secondary),
        properties = DialogProperties(),
    )
}

/**
 * Renders the dialog with its default no-op callbacks in both light and dark themes.
 */
@PreviewLightDark
@Composable
fun AuthDialogViewPreview() {
    ArnaviSensorConfiguratorTheme {
        AuthDialogView()
    }
}
