/*
 * Renders the settings screen for a BRS sensor: a protocol picker, a save button and a relay state
 * button, all locked until the password is confirmed. Two state flows from BrsSharedViewModel are
 * collected: the shared state (connection, auth and result flags) and the settings state (protocol
 * options and selection). Local remembered flags decide which confirmation or auth dialog is open,
 * and each confirmed dialog calls one view model action. The view model reports results back
 * through nullable flags in the shared state, which effects at the end turn into toasts and then
 * clear. When the shared state marks settings as received, the screen asks the view model to read
 * them.
 */
package com.gardato.arnavisensorconfigurator.compose.brs.settings

import android.app.Application
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.compose.navigationBar.SensorNavigationBarView
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import kotlinx.coroutines.launch

/**
 * The navigation callbacks default to no-ops so the previews can call the screen with only a view
 * model. onMainClick and onServiceClick go to the bottom bar. onBackClick is used only while the
 * device is still connecting, both by the overlay and by the system back handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BrsSensorSettingsView(
    viewModel: BrsSharedViewModel,
    onMainClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onBackClick: () -> Unit = {}
) {

    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so values
    // emitted in the background show up once the screen is visible again.
    val sharedUiState by viewModel.sharedUiState.collectAsStateWithLifecycle()
    val uiState by viewModel.settingsUiState.collectAsStateWithLifecycle()
    val coroutineScope = rememberCoroutineScope()

    // Starts true so the "need auth" banner is shown on entry; only the delayed effect near the
    // end of the function sets it to false.
    val isNeedAuthShow = remember { mutableStateOf(true) }
    // The dialog flags use remember, not rememberSaveable, so an open dialog is closed again after
    // a configuration change recreates the composition.
    val isShowAuthDialog = remember { mutableStateOf(false) }
    val isShowRelayChangeStateDialog = remember { mutableStateOf(false) }
    val isShowSaveSettingsDialog = remember { mutableStateOf(false) }
    val isShowClosedProtocolWarning = remember { mutableStateOf(false) }

    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
    ) {
        // The Scaffold sits inside a Box so that the auth dialog and the connection overlay,
        // composed later in the same Box, are drawn above the whole screen.
        Scaffold(
            topBar = {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(colorResource(R.color.secondary))
                        .statusBarsPadding()
                        .padding(top = 10.dp, bottom = 10.dp),
                ) {
                    // The button's own onClick is empty and taps are handled by the clickable on
                    // the image inside it. The transparent colors leave only the lock icon
                    // visible.
                    Button(
                        onClick = {

                        },
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .width(50.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent,
                            disabledContainerColor = Color.Transparent
                        ),
                        contentPadding = PaddingValues(0.dp),
                    ) {
                        Image(
                            painterResource(
                                if (sharedUiState.isPasswordConfirmed == true) {
                                    R.drawable.settings_unlocked
                                } else R.drawable.settings_locked
                            ),
                            contentDescription = null,
                            modifier = Modifier.clickable {
                                // Tapping the icon opens the auth dialog only while locked; once
                                // unlocked, a tap does nothing.
                                if (sharedUiState.isPasswordConfirmed != true) {
                                    isShowAuthDialog.value = true
                                }
                            }
                        )
                    }
                    Text(
                        "НАСТРОЙКИ",
                        modifier = Modifier
                            .align(alignment = Alignment.Center),
                        fontSize = 18.sp,
                        color = colorResource(R.color.text1)
                    )
                }
            },
            bottomBar = {
                SensorNavigationBarView(
                    selectedIndex = 1,
                    onMainClick = onMainClick,
                    onServiceClick = onServiceClick,
                )
            }
        ) { innerPadding ->

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(colorResource(R.color.primary))
                    .padding(
                        top = innerPadding.calculateTopPadding(),
                        bottom = innerPadding.calculateBottomPadding()
                    )
            ) {
                // widthIn(max = 500.dp) together with TopCenter keeps the controls centered on
                // wide screens, and verticalScroll lets short screens reach the lower buttons.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .align(alignment = Alignment.TopCenter)
                        .widthIn(max = 500.dp)
                        .padding(
                            horizontal = 15.dp
                        ),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Spacer(modifier = Modifier.height(25.dp))

                    Row(
                        modifier = Modifier
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Протокол",
                            modifier = Modifier.padding(end = 10.dp),
                            fontSize = 15.sp,
                            color = colorResource(R.color.text1)
                        )
                        Spacer(modifier = Modifier.weight(1f))

                        // The expanded state lives in the view model's settings state, not in a
                        // local flag. Toggle requests are ignored while locked, so the menu cannot
                        // open without auth.
                        ExposedDropdownMenuBox(
                            expanded = uiState.protocolExpanded,
                            onExpandedChange = {
                                if (sharedUiState.isPasswordConfirmed == true) {
                                    viewModel.onProtocolExpandedChanged(!uiState.protocolExpanded)
                                }
                            },
                            modifier = Modifier.widthIn(max = 150.dp)
                        ) {
                            // protocolOptions is a map from index to label. The "!!" requires
                            // protocolSelected to be one of its keys, otherwise composing the
                            // field throws.
                            OutlinedTextField(
                                value = uiState.protocolOptions[uiState.protocolSelected]!!,
                                onValueChange = { },
                                modifier = Modifier
                                    .menuAnchor()
                                    .height(55.dp),
                                enabled = sharedUiState.isPasswordConfirmed == true,
                                readOnly = true,
                                textStyle = TextStyle(fontSize = 15.sp),
                                trailingIcon = {
                                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = uiState.protocolExpanded)
                                },
                                singleLine = true,
                                colors = TextFieldDefaults.colors(
                                    focusedContainerColor = colorResource(R.color.secondary),
                                    unfocusedContainerColor = colorResource(R.color.secondary),
                                    disabledContainerColor = colorResource(R.color.text2),
                                ),
                            )
                            // ExposedDropdownMenu comes from the scope of ExposedDropdownMenuBox,
                            // which is why it needs no import. Dismissing it by tapping outside
                            // only collapses it and changes no selection.
                            ExposedDropdownMenu(
                                expanded = uiState.protocolExpanded,
                                onDismissRequest = {
                                    viewModel.onProtocolExpandedChanged(false)
                                },
                                modifier = Modifier.background(colorResource(R.color.secondary)),
                            ) {
                                // Entries are listed in the map's iteration order. Picking index 0
                                // does not change the selection; it opens a warning dialog, and
                                // the selection changes only if that dialog is confirmed. Any
                                // other index is applied at once. The menu is collapsed in both
                                // cases.
                                uiState.protocolOptions.forEach { (index, tip) ->
                                    DropdownMenuItem(
                                        text = {
                                            Text(text = tip)
                                        },
                                        onClick = {
                                            if (index == 0) {
                                                isShowClosedProtocolWarning.value = true
                                            } else viewModel.onProtocolSelectedChanged(index)
                                            viewModel.onProtocolExpandedChanged(false)
                                        }
                                    )
                                }
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // Saving is two-step: this only opens a confirmation dialog, and saveSettings
                    // runs from that dialog's confirm handler. The outcome arrives later through
                    // isSettingsUpdated.
                    Button(
                        onClick = {
                            isShowSaveSettingsDialog.value = true
                        },
                        enabled = sharedUiState.isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Image(
                                painterResource(R.drawable.inventory),
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("СОХРАНИТЬ")
                        }

                    }

                    Spacer(modifier = Modifier.height(40.dp))

                    Text(
                        "ИЗМЕНИТЬ СОСТОЯНИЕ",
                        fontSize = 18.sp,
                        color = colorResource(R.color.text1)
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // The relay change is also behind a confirmation dialog; switchRelay is called
                    // only when it is confirmed.
                    Button(
                        onClick = {
                            isShowRelayChangeStateDialog.value = true
                        },
                        enabled = sharedUiState.isPasswordConfirmed == true,
                        shape = MaterialTheme.shapes.small,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = colorResource(R.color.blue),
                            disabledContainerColor = colorResource(R.color.primary_variant)
                        )
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("ИЗМЕНИТЬ")
                        }

                    }
                }

                // The banner needs both conditions: it shows while locked and before the timer
                // clears isNeedAuthShow. Once the flag is false, the banner stays hidden for the
                // rest of this composition even if auth later fails.
                if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
                    Row(
                        modifier = Modifier
                            .widthIn(max = 500.dp)
                            .align(alignment = Alignment.BottomCenter)
                            .padding(bottom = 20.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The banner's callback checks the lock again before opening the dialog,
                        // as the lock icon does.
                        NeedAuthView(
                            onAuthClick = {
                                if (sharedUiState.isPasswordConfirmed != true) {
                                    isShowAuthDialog.value = true
                                }
                            }
                        )
                    }
                }
            }
        }
        // The dialog is closed before viewModel.auth is called, so it does not wait for the
        // result. Success or failure is reported later by the passwordConfirmedPopupStatus effect.
        if (isShowAuthDialog.value) {
            AuthDialogView(
                onCloseEvent = {
                    isShowAuthDialog.value = false
                },
                onConfirmEvent = { password ->
                    isShowAuthDialog.value = false
                    viewModel.auth(password)
                }
            )
        }

        // While connecting, this overlay covers the screen. It receives isRequestServices as
        // isSecondStep, and its back action leaves through onBackClick.
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            DeviceConnectionView(
                isSecondStep = sharedUiState.isRequestServices,
                onBackClick = {
                    onBackClick()
                }
            )
        }
    }

    // These dialogs are composed after the outer Box and are driven only by their local flags.
    // Closing a dialog clears its flag, and only a confirm also calls the view model.
    if (isShowRelayChangeStateDialog.value) {
        ConfirmDialogView(
            onCloseEvent = {
                isShowRelayChangeStateDialog.value = false
            },
            onConfirmEvent = {
                isShowRelayChangeStateDialog.value = false
                viewModel.switchRelay()
            }
        )
    }

    // Cancelling leaves the previous protocol selected, because the menu did not change it when
    // index 0 was tapped.
    if (isShowClosedProtocolWarning.value) {
        ConfirmDialogView(
            onCloseEvent = {
                isShowClosedProtocolWarning.value = false
            },
            onConfirmEvent = {
                isShowClosedProtocolWarning.value = false
                viewModel.onProtocolSelectedChanged(0)
            },
            text = "Тип данных \"Закрытый\" предназначен для работы в режиме коннекта с устройством. Датчик не будет отображаться на экране сканирования. Активировать тип данных \"Закрытый\"?"
        )
    }

    if (isShowSaveSettingsDialog.value) {
        ConfirmDialogView(
            onCloseEvent = {
                isShowSaveSettingsDialog.value = false
            },
            onConfirmEvent = {
                isShowSaveSettingsDialog.value = false
                viewModel.saveSettings()
            }
        )
    }

    // Runs only once, when the screen enters composition. If the password is not yet confirmed, it
    // clears isNeedAuthShow after three seconds, and from then on the NeedAuthView banner is no longer composed.
    // Leaving composition and coming back starts with true again.
    LaunchedEffect(Unit) {
        // The condition is read once at the start of the effect. If the password is already
        // confirmed on entry, isNeedAuthShow stays true, but the banner is still hidden by its
        // isPasswordConfirmed check.
        if (sharedUiState.isPasswordConfirmed != true && isNeedAuthShow.value) {
            coroutineScope.launch {
                hideAuthAfterDelay(isNeedAuthShow)
            }
        }
    }

    // Keyed on isSettingsReceived, so the effect runs on first composition and again each time the
    // flag changes. readSettings is called whenever the new value is true; for example, a change
    // from false to true triggers a new read.
    LaunchedEffect(sharedUiState.isSettingsReceived) {
        if (sharedUiState.isSettingsReceived == true) {
            viewModel.readSettings()
        }
    }

    // The flag has three states: true shows the success toast, false shows the wrong-password
    // toast, and null shows nothing. After either toast, the view model is asked to clear the flag
    // so the same result is not shown again for this value.
    LaunchedEffect(sharedUiState.passwordConfirmedPopupStatus) {
        if (sharedUiState.passwordConfirmedPopupStatus == true) {
            Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
            viewModel.clearPasswordConfirmedPopupStatus()
        } else if (sharedUiState.passwordConfirmedPopupStatus == false) {
            Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
            viewModel.clearPasswordConfirmedPopupStatus()
        }
    }

    // Same three-state pattern for the save result that follows saveSettings: a toast for success
    // or failure, then the flag is cleared.
    LaunchedEffect(sharedUiState.isSettingsUpdated) {
        if (sharedUiState.isSettingsUpdated == true) {
            Toast.makeText(context, "Настройки сохранены", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        } else if (sharedUiState.isSettingsUpdated == false) {
            Toast.makeText(context, "Не удалось сохранить настройки", Toast.LENGTH_SHORT).show()
            viewModel.clearSettingsUpdatedFlag()
        }
    }

    // Same pattern for the command result flag: one toast per reported outcome, then
    // clearCommandSentFlag.
    LaunchedEffect(sharedUiState.isCommandSent) {
        if (sharedUiState.isCommandSent == true) {
            Toast.makeText(context, "Команда отправлена", Toast.LENGTH_SHORT).show()
            viewModel.clearCommandSentFlag()
        } else if (sharedUiState.isCommandSent == false) {
            Toast.makeText(context, "Не удалось отправить команду", Toast.LENGTH_SHORT).show()
            viewModel.clearCommandSentFlag()
        }
    }

    // System back does the same as the overlay's back while connecting. Otherwise it switches to
    // the main tab through onMainClick instead of leaving the screen flow.
    BackHandler {
        if (sharedUiState.connectionState == BleDeviceConnectionState.CONNECTING) {
            onBackClick()
        } else {
            onMainClick()
        }
    }
}

/**
 * Each preview builds a real BrsSharedViewModel from the application context, not a fake, and
 * leaves every navigation callback at its no-op default.
 */
@Preview
@Composable
fun BrsSensorSettingsViewPreview() {
    ArnaviSensorConfiguratorTheme {
            BrsSensorSettingsView(
                viewModel = BrsSharedViewModel(LocalContext.current.applicationContext as Application)
            )
    }
}

/**
 * Same content as the default preview; the annotation sets no device or size.
 */
@Preview
@Composable
fun BrsSensorSettingsViewSmallPreview() {
    ArnaviSensorConfiguratorTheme {
            BrsSensorSettingsView(
                viewModel = BrsSharedViewModel(LocalContext.current.applicationContext as Application)
            )
    }
}

/**
 * Same content as the default preview; the annotation sets no device or size.
 */
@Preview
@Composable
fun BrsSensorSettingsViewBigPreview() {
    ArnaviSensorConfiguratorTheme {
            BrsSensorSettingsView(
                viewModel = BrsSharedViewModel(LocalContext.current.applicationContext as Application)
            )
    }
}
