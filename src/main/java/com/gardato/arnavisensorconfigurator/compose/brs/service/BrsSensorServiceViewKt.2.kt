package com.gardato.arnavisensorconfigurator.compose.brs.service

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.needAuth.NeedAuthView
import com.gardato.arnavisensorconfigurator.service.UtilsService
import com.gardato.arnavisensorconfigurator.sharedModel.BrsSharedViewModel
import java.util.Locale

// Body shown under the top bar: device parameters, command buttons,
// firmware entry and the authorization prompt.
@Composable
fun BrsSensorServiceContent(
    pullRefreshState: PullToRefreshState,
    viewModel: BrsSharedViewModel,
    sharedUiState: State<BrsSensorSharedState>,
    isShowRestartDialog: MutableState<Boolean>,
    isShowPasswordChangeDialog: MutableState<Boolean>,
    onFirmwareClick: () -> Unit,
    isNeedAuthShow: MutableState<Boolean>,
    isShowAuthDialog: MutableState<Boolean>,
    innerPadding: PaddingValues,
) {
   // Only top and bottom insets are applied, so the background reaches the side edges. The nested
   // scroll connection lets the inner column's overscroll at the top drive the pull-to-refresh
   // indicator.
   Box(modifier = Modifier
      .fillMaxSize()
      .background(colorResource(R.color.primary))
      .padding(
         top = innerPadding.calculateTopPadding(),
         bottom = innerPadding.calculateBottomPadding()
      )
      .nestedScroll(pullRefreshState.nestedScrollConnection),
      contentAlignment = Alignment.TopStart) {

      // The width cap of 500dp plus TopCenter alignment keeps the content a centered column on
      // wide screens. Horizontal padding is applied inside that cap.
      Column(
         modifier = Modifier
            .verticalScroll(rememberScrollState())
            .align(Alignment.TopCenter)
            .widthIn(max = 500.dp)
            .padding(horizontal = 15.dp),
         horizontalAlignment = Alignment.CenterHorizontally
      ) {
         Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Spacer(modifier = Modifier.height(25.dp))

            Column(
               modifier = Modifier
                  .clip(MaterialTheme.shapes.medium)
                  .background(colorResource(R.color.primary_light))
                  .padding(15.dp),
               horizontalAlignment = Alignment.Start
            ) {
               Text("ПАРАМЕТРЫ УСТРОЙСТВА", color = colorResource(R.color.blue))

               Spacer(modifier = Modifier.height(20.dp))

               Row(verticalAlignment = Alignment.Top) {
                  Text("MAC", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(sharedUiState.value.sensorAddress, color = colorResource(R.color.text3))
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Версия ПО", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  // Locale.US forces a dot as the decimal separator whatever the device locale, so
                  // 3.14 shows as "3.1". "%.1f" only accepts floating-point or BigDecimal
                  // arguments. Any other type throws IllegalFormatConversionException.
                  Text(
                     String.format(
                        Locale.US,
                        "%.1f",
                        sharedUiState.value.sensorFwValue
                     ), color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Время работы", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     UtilsService.timeInSecToFormatString(sharedUiState.value.workTime),
                     color = colorResource(R.color.text3)
                  )
               }

               HorizontalDivider(
                  modifier = Modifier
                     .padding(vertical = 10.dp)
                     .fillMaxWidth(),
                  color = colorResource(R.color.primary_variant)
               )

               Row(verticalAlignment = Alignment.Top) {
                  Text("Рестарты", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.restartsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Соединения", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.connectionsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
               Row(verticalAlignment = Alignment.Top) {
                  Text("Авторизации", color = colorResource(R.color.text1))
                  Spacer(modifier = Modifier.weight(1f))
                  Text(
                     "${sharedUiState.value.authsCount}",
                     color = colorResource(R.color.text3)
                  )
               }
            }

            Spacer(modifier = Modifier.height(25.dp))

            Text("КОМАНДЫ", color = colorResource(R.color.blue), fontSize = 18.sp)

            Spacer(modifier = Modifier.height(10.dp))

            Row(verticalAlignment = Alignment.Top) {
               // isPasswordConfirmed is compared with true, so null counts as not confirmed. The
               // button is dimmed to 40% until confirmation but stays clickable, and the click
               // handler repeats the check.
               Column(
                  modifier = Modifier
                     .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                     .clip(MaterialTheme.shapes.medium)
                     .background(colorResource(R.color.secondary))
                     .padding(vertical = 15.dp, horizontal = 15.dp)
                     .clickable {
                        // Only flips the flag. The dialog itself is shown by whoever observes
                        // isShowRestartDialog.
                        if (sharedUiState.value.isPasswordConfirmed == true) isShowRestartDialog.value =
                           true
                     },
                  horizontalAlignment = Alignment.CenterHorizontally
               ) {
                  Image(
                     painter = painterResource(id = R.drawable.command_restart),
                     contentDescription = null
                  )
                  Spacer(modifier = Modifier.height(10.dp))
                  Text("Перезагрузка")
               }

               Spacer(modifier = Modifier.width(10.dp))

               Column(
                  modifier = Modifier
                     .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                     .clip(MaterialTheme.shapes.medium)
                     .background(colorResource(R.color.secondary))
                     .padding(vertical = 15.dp, horizontal = 15.dp)
                     .clickable {
                        // Same gating as the restart button. Only the password-change dialog flag
                        // is raised here.
                        if (sharedUiState.value.isPasswordConfirmed == true) isShowPasswordChangeDialog.value =
                           true
                     },
                  horizontalAlignment = Alignment.CenterHorizontally
               ) {
                  Image(
                     painter = painterResource(id = R.drawable.command_change_password),
                     contentDescription = null
                  )
                  Spacer(modifier = Modifier.height(10.dp))
                  Text("Смена пароля")
               }
            }

            // The firmware entry is composed only when the view model reports support. Otherwise
            // the row and its spacer are left out entirely.
            if (viewModel.isDeviceFirmwareSupported()) {
               Spacer(modifier = Modifier.height(12.dp))

               Row(verticalAlignment = Alignment.Top) {
                  Column(
                     modifier = Modifier
                        .width(140.dp)
                        .height(90.dp)
                        .alpha(if (sharedUiState.value.isPasswordConfirmed == true) 1.0f else .4f)
                        .clip(MaterialTheme.shapes.medium)
                        .background(colorResource(R.color.secondary))
                        .padding(vertical = 15.dp, horizontal = 5.dp)
                        .clickable {
                           // The firmware action runs through the callback instead of a dialog
                           // flag, and only once the password is confirmed.
                           if (sharedUiState.value.isPasswordConfirmed == true) onFirmwareClick()
                        },
                     horizontalAlignment = Alignment.CenterHorizontally
                  ) {
                     Image(
                        modifier = Modifier.size(35.dp),
                        painter = painterResource(id = R.drawable.firmware),
                        contentDescription = null
                     )
                     Spacer(modifier = Modifier.height(5.dp))
                     Text("Прошивка")
                  }

                  // The 150dp spacer widens the row next to the 140dp button, so the lone button
                  // sits on the left rather than in the middle of the centered column.
                  Spacer(modifier = Modifier.width(150.dp))
               }
            }
         }

      }

      // The auth prompt needs both an unconfirmed password (false or null) and the isNeedAuthShow
      // flag. It is placed after the scrolling column, so it draws on top of it at the bottom.
      if (sharedUiState.value.isPasswordConfirmed != true && isNeedAuthShow.value) Row(
         modifier = Modifier
            .widthIn(max = 500.dp)
            .align(Alignment.BottomCenter)
            .padding(bottom = 20.dp),
         verticalAlignment = Alignment.Top
      ) {
         // Tapping the prompt only raises isShowAuthDialog. The auth dialog is handled outside
         // this composable.
         NeedAuthView { isShowAuthDialog.value = true }
      }

      // Declared last so the refresh indicator draws above both the content and the auth prompt.
      PullToRefreshContainer(
         pullRefreshState,
         modifier = Modifier.align(Alignment.TopCenter),
         containerColor = colorResource(R.color.secondary),
      )
   }
}
