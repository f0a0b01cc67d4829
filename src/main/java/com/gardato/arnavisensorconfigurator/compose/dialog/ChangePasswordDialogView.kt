/*
 * Shows a password-change dialog in two steps: the first takes a new password and the second asks
 * for it again, so a new password reaches onConfirmEvent only after two matching entries. Both
 * steps read and write the same remembered state, and confirmStep decides which AlertDialog is
 * composed on each recomposition. Dismissing either step, or pressing Cancel on the first, only
 * calls onCloseEvent and changes no state here, so the caller's callbacks decide when the dialog
 * goes away. The preview renders the first step with the default empty callbacks.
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
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.ui.theme.red1

@Composable
fun ChangePasswordDialogView(
    onCloseEvent : () -> Unit = {},
    onConfirmEvent : (String) -> Unit = {}
) {
    // Kept across both steps: going back from the second step does not clear it, so the first step
    // shows the earlier entry again.
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Both steps' text fields read this error flag and message, and both confirm buttons can set
    // them.
    var isError: Boolean by remember { mutableStateOf(false) }
    var errorText: String by remember { mutableStateOf("") }
    // The password is entered first, then repeated in a second dialog
    var confirmStep by remember { mutableStateOf(false) }

    // The first recomposition shows the "new password" dialog; this branch is taken only after the
    // first step's check sets confirmStep.
    if (confirmStep){
        AlertDialog(
            onDismissRequest = { onCloseEvent() },
            confirmButton = {
                Button(onClick = {
                    when {
                        // Each field rejects edits longer than 8 characters, so failing this check
                        // means anything shorter than exactly 8 fails. For example, a 7-character
                        // entry fails here even if it differs from the first entry, because the
                        // length check comes first.
                        confirmPassword.length < 8 -> {
                            isError = true
                            errorText = "Пароль должен быть 8 символов"
                        }
                        // This check is reached only with 8 characters, so both strings have equal
                        // length and any difference in content shows the mismatch message.
                        password != confirmPassword -> {
                            isError = true
                            errorText = "Пароли не совпадают"
                        }
                        else -> {
                            // This is the only place the new password leaves this view, and it
                            // runs only when both checks above pass. The dialog state is left
                            // unchanged here.
                            onConfirmEvent(password)
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.blue))) {
                    Text(text = "Сохранить")
                }
            },
            dismissButton = {
                // Back to the first step
                Button(onClick = {
                    confirmStep = false
                    confirmPassword = ""
                }, colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.primary_variant), contentColor = colorResource(R.color.blue))) {
                    Text(text = "Назад")
                }
            },
            title = {
                Text(text = "Смена пароля")
            },
            text = {
                TextField(
                    value = confirmPassword,
                    // Input is limited to 8 characters
                    onValueChange = { if (it.length <= 8) confirmPassword = it },
                    textStyle = TextStyle(fontSize = 17.sp),
                    label = {
                        Text(text = "Повторите пароль")
                    },
                    supportingText = {
                        if (isError) Text(text = errorText, color = red1)
                    },
                    isError = isError,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.primary_variant),
                        unfocusedContainerColor = colorResource(R.color.primary_variant)
                    )
                )
            },
            containerColor = colorResource(R.color.secondary),
            properties = DialogProperties()
        )
    }else{
        AlertDialog(
            onDismissRequest = { onCloseEvent() },
            confirmButton = {
                Button(onClick = {
                    when {
                        // The same exactly-8 rule as the second step, applied before the user is
                        // asked to repeat the password.
                        password.length < 8 -> {
                            isError = true
                            errorText = "Пароль должен быть 8 символов"
                        }
                        else -> {
                            // Clears the error so the second step's field, which shares isError
                            // and errorText, starts without a message.
                            isError = false
                            errorText = ""
                            // Switches branches, so on the next recomposition the repeat-password
                            // dialog replaces this one, with confirmPassword still empty.
                            confirmStep = true
                        }
                    }
                }, colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.blue))) {
                    Text(text = "Далее")
                }
            },
            dismissButton = {
                Button(onClick = {
                    onCloseEvent()
                }, colors = ButtonDefaults.buttonColors(containerColor = colorResource(R.color.primary_variant), contentColor = colorResource(R.color.blue))) {
                    Text(text = "Отмена")
                }
            },
            title = {
                Text(text = "Смена пароля")
            },
            text = {
                TextField(
                    value = password,
                    // Input is limited to 8 characters
                    onValueChange = { if (it.length <= 8) password = it },
                    textStyle = TextStyle(fontSize = 17.sp),
                    label = {
                        Text(text = "Новый пароль")
                    },
                    supportingText = {
                        if (isError) Text(text = errorText, color = red1)
                    },
                    isError = isError,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = colorResource(R.color.primary_variant),
                        unfocusedContainerColor = colorResource(R.color.primary_variant)
                    )
                )
            },
            containerColor = colorResource(R.color.secondary),
            properties = DialogProperties()
        )
    }
}

@Preview
@Composable
fun ChangePasswordDialogViewPreview() {
    // Wrapped in the app theme so the preview uses the app's styling; with no arguments, all
    // buttons and dismissal call the default empty callbacks.
    ArnaviSensorConfiguratorTheme {
        ChangePasswordDialogView()
    }
}
