package com.gardato.arnavisensorconfigurator.compose.service

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.gardato.arnavisensorconfigurator.compose.deviceConnection.DeviceConnectionView
import com.gardato.arnavisensorconfigurator.compose.dialog.AuthDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ChangePasswordDialogView
import com.gardato.arnavisensorconfigurator.compose.dialog.ConfirmDialogView
import com.gardato.arnavisensorconfigurator.data.BleDeviceConnectionState
import com.gardato.arnavisensorconfigurator.sharedModel.FuelTableSensorScreenModel
import kotlinx.coroutines.launch

// Сервисный экран табличного датчика: общий стейт, флаги диалогов, эффекты и разметка.
@Composable
fun FuelTableSensorServiceView(
    viewModel: FuelTableSensorScreenModel,
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    onBackClick: () -> Unit = {},
    onFirmwareClick: () -> Unit = {},
) {
    val sharedUiState = viewModel.sharedUiState.collectAsStateWithLifecycle()

    val coroutineScope = rememberCoroutineScope()

    //Показать диалог для авторизации флаг
    val isNeedAuthShow = remember { mutableStateOf(true) }

    //Показать диалог для ввода пароля
    val isShowAuthDialog = remember { mutableStateOf(false) }

    //Показать окно изменить пароль
    val isShowPasswordChangeDialog = remember { mutableStateOf(false) }

    //Показать окно перезапуска
    val isShowRestartDialog = remember { mutableStateOf(false) }

    val context = LocalContext.current

    // Состояние pull-to-refresh
    val pullRefreshState = rememberPullToRefreshState()

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {

        Scaffold(
            topBar = {
                ServiceTopBar(
                    xpkVersion = sharedUiState.value.xpkVersion,
                    modemVersion = sharedUiState.value.connectedVersion,
                    onAuthClick = {
                        isShowAuthDialog.value = true
                    },
                )
            },
            bottomBar = {
                //Боттом бар
                ServiceBottomBar(
                    isMainSelected = false,
                    isSettingsSelected = false,
                    isTableSelected = false,
                    isServiceSelected = true,
                    onMainClick = { onMainClick() },
                    onSettingsClick = { onSettingsClick() },
                    onTableClick = { onTableClick() },
                    onServiceClick = { },
                    enabledTabs = null

                )
            }
        ) { innerPadding ->

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .nestedScroll(pullRefreshState.nestedScrollConnection)
            ) {

                ServiceView(
                    onDeleteFailedConnectionsClick = {
                        viewModel.deleteAllFaultLogs()
                        viewModel.validatePassword(authString)
                    },
                    onGetFaultLogsClick = {
                        viewModel.readFaultLogs()
                        viewModel.validatePassword(authString)
                    },
                    onGetAutoSearchStateClick = {
                        viewModel.requestAutoSearchMode()
                        viewModel.validatePassword(authString)
                    },
                    onTestPasswordClick = {
                        viewModel.validatePassword(authString)
                    },
                    onResetAutoSearchClick = {
                        /// Выключаем автопоиск в любом случае во избежании лишней записи
                        viewModel.switchTableAutoSearch(0)
                        viewModel.validatePassword(authString)
                    },
                    onEnableAutoSearchClick = {
                        /// Включение автопоиска модема выбранного на странице таблицы
                        val id = sharedUiState.value.selectedAddress
                        if (id > 0) {
                            viewModel.switchTableAutoSearch(id)
                        } else {
                            viewModel.validatePassword(authString)
                        }
                    },
                    onConnectToTableClick = {
                        /// Переключаемся на таблицу
                        /// Подключаемся ПО ИНДЕКСУ в список всех подключенных (не эмей, не наш, а от модема)
                        val sortedList =
                            sharedUiState.value.tableModemItems.filter { (it.indexAsString).isNotEmpty() }
                                .sortedBy { it.indexAsString }
                        val id = sharedUiState.value.selectedAddress
                        if (id > 0) {
                            viewModel.connectWithIndex(sortedList.indexOf(sortedList.find { it.tableId == id }) + 1)
                        }
                    },
                    onIndexSearchClick = {
                        viewModel.startModemIndexSearch()
                    },
                    onClearClick = {
                        viewModel.clearTableW002File()
                        viewModel.validatePassword(authString)
                    },
                    onChangePasswordClick = {
                        isShowPasswordChangeDialog.value = true
                    },
                    onEnableSensorClick = {
                        viewModel.validatePassword(authString)
                        viewModel.enableOnlySensor()
                    },
                    onDisableLineTablesClick = {
                        viewModel.validatePassword(authString)
                        viewModel.disableLineTables()
                    },
                    onPressureSensorAllClick = {
                        viewModel.pressureCompensationAllTables()
                    },
                    onNoPressureSensorAllClick = {
                        viewModel.pressureWithoutCompensationAllTables()
                    },
                    onPressureForCurrentClick = {
                        val address = viewModel.sharedUiState.value.selectedAddress
                        if (address > 0) {
                            viewModel.pressureCompensationForDevice(address)
                        }
                    },
                    onNoPressureForCurrentClick = {
                        val address = viewModel.sharedUiState.value.selectedAddress
                        if (address > 0) {
                            viewModel.pressureWithoutCompensationForDevice(address)
                        }
                    },
                    onRestartClick = {
                        isShowRestartDialog.value = true
                    },
                    onFirmwareClick = { onFirmwareClick() },

                    // Кнопка авторизации, если пароль не подтвержден и автоматическая проверка уже прошла
                    isAuthVisible = sharedUiState.value.isPasswordConfirmed != true && !isNeedAuthShow.value,
                    onAuthClick = {
                        isShowAuthDialog.value = true
                    },

                    sharedUiState = sharedUiState,

                    )

                PullToRefreshContainer(
                    modifier = Modifier.align(Alignment.TopCenter),
                    state = pullRefreshState,
                )

            }

        }

      //========================================ДИАЛОГИ==========================================================================================

        //диалог авторизации для устройства
        if (isShowAuthDialog.value) {

            //диалог ввода пароля
            AuthDialogView(
                onDismiss = { isShowAuthDialog.value = false },
                onConfirm = { password ->

                    //проверка сервисного пароля
                    if (password == authString) {
                        viewModel.validatePassword(authString)

                        isShowAuthDialog.value = false
                    }else {
                        viewModel.togglePasswordConfirmation(false)

                    }

                }
            )

        }

        //Диалог перезапуска
        if(isShowRestartDialog.value){

            //диалог подтверждения перезапуска
            ConfirmDialogView(
                onDismiss = {

                    isShowRestartDialog.value = false


                },
                onConfirm = {

                    /////перезапуск
                    viewModel.validatePassword(authString)
                    viewModel.restartTableDevice()

                    isShowRestartDialog.value = false
                }
            )

        }

        //диалог смена пароля для устройства
        if (isShowPasswordChangeDialog.value) {

            //диалог смена пароля
            ChangePasswordDialogView(
                onDismiss = { isShowPasswordChangeDialog.value = false },
                onConfirm = { password ->

                    /////Смена пароля
                    val newPassword = password
                    viewModel.changePassword(newPassword)
                    viewModel.validatePassword(authString)

                    isShowPasswordChangeDialog.value = false


                }
            )

        }

        //Окно состояния подключения
        if(sharedUiState.value.connectionState == BleDeviceConnectionState.CONNECTING ){
            DeviceConnectionView(sharedUiState.value.isRequestServices, onBack = { onBackClick() })
        }

    }//box


//Авторизуемся или нет в паоле при каждом старте
    LaunchedEffect(Unit) {
        if (sharedUiState.value.isPasswordConfirmed != true) {
            if (isNeedAuthShow.value) {

                // Переносим в корутину
                coroutineScope.launch {
                    // Сбрасываем флаг
                    isNeedAuthShow.value = false
                }
            }
        }
    }

    //тоаст авторизации
    val isPasswordConfirmed = sharedUiState.value.passwordConfirmedPopupStatus

    LaunchedEffect(isPasswordConfirmed) {
        when (isPasswordConfirmed) {
            true -> {
                Toast.makeText(context, "Успешная авторизация", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }
            false -> {
                Toast.makeText(context, "Неверный пароль", Toast.LENGTH_SHORT).show()
                viewModel.clearPasswordConfirmedPopupStatus()
            }

            null -> {} // Пока что ничего не делаем
        }
    }

    //тоаст настройки сохранены
    val isSettingsUpdated = sharedUiState.value.isSettingsUpdated

    LaunchedEffect(isSettingsUpdated) {
        when (isSettingsUpdated) {
            true -> {
                Toast.makeText(
                    context,
                    "Настройки сохранены",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.confirmLastPassword()
                viewModel.clearSettingsUpdatedFlag()
            }

            false -> {
                Toast.makeText(
                    context,
                    "Не удалось сохранить настройки",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.clearSettingsUpdatedFlag()
            }

            null -> {} // Пока что ничего не делаем
        }
    }

    //тоаст результат отправки команды
    val isCommandSent = sharedUiState.value.isCommandSent

    LaunchedEffect(isCommandSent) {
        when (isCommandSent) {
            true -> {
                Toast.makeText(
                    context,
                    "Команда отправлена",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.clearCommandSentFlag()
            }

            false -> {
                Toast.makeText(
                    context,
                    "Не удалось отправить команду",
                    Toast.LENGTH_SHORT
                ).show()
                viewModel.clearCommandSentFlag()
            }

            null -> {} // Пока что ничего не делаем
        }
    }

    //Обновление базовой информации
    if (pullRefreshState.isRefreshing) {

        LaunchedEffect(Unit) {
            viewModel.refreshInfoData()
        }

    }

    //Закрываем вертикальный бар как только подгрузилась инфа с модема
    val isInfoReceived = sharedUiState.value.isInfoReceived


    LaunchedEffect(isInfoReceived) {

        if (pullRefreshState.isRefreshing) {

            /////Завершаем вертикальный бар
            if (sharedUiState.value.isInfoReceived == true) {

                pullRefreshState.endRefresh()

            }

        }
    }


//КНОПКА НАЗАД
// Обработчик нажатия кнопки "Назад"
    BackHandler(false) {
        if (sharedUiState.value.isBleConnected != true ||
            sharedUiState.value.connectionState == BleDeviceConnectionState.DISCONNECTED) { // Если не подключены, то просто выходим
            onMainClick() // Вызываем необходимый обработчик
        } else {
            onBackClick()
        }
    }


}
