/*
 * Holds reusable composable lambdas for HlsSensorSettingsView: RowScope button labels and three
 * identical previews. All labels use 16 sp text in the R.color.text1 color, so they look alike
 * whichever button hosts them.
 */
package com.gardato.arnavisensorconfigurator.compose.hls.settings

import android.app.Application
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.extension.ResponsiveTextView
import com.gardato.arnavisensorconfigurator.sharedModel.HlsSharedViewModel

internal object ComposableSingletonsHlsSensorSettingsViewKt {
  /**
   * The RowScope receiver lets this lambda fill a Row-based content slot, such as a button's. The
   * 10 dp horizontal padding keeps the text off the button edges.
   */
  val setEmptyButtonLabel:  @Composable RowScope.() -> Unit  = {
      Text(
          text = "Установить", 
          fontSize = 16.sp, 
          color = colorResource(id = R.color.text1), 
          modifier = Modifier.padding(horizontal = 10.dp)
      )
  }

  /**
   * Unlike the set labels, this one adds no horizontal padding, so only the host button's own
   * content padding spaces it.
   */
  val saveButtonLabel:  @Composable RowScope.() -> Unit  = {
      Text(text = "СОХРАНИТЬ", fontSize = 16.sp, color = colorResource(id =
          R.color.text1))
  }

  /**
   * Each composition constructs a new view model, so the previews share no state.
   */
  val preview1:  @Composable () -> Unit  = {
      HlsSensorSettingsView(viewModel = HlsSharedViewModel(application = Application()))
  }

  val preview2:  @Composable () -> Unit  = {
      HlsSensorSettingsView(viewModel = HlsSharedViewModel(application = Application()))
  }

  val preview3:  @Composable () -> Unit  = {
      HlsSensorSettingsView(viewModel = HlsSharedViewModel(application = Application()))
  }

  /**
   * Same content as setEmptyButtonLabel.
   */
  val setFullButtonLabel:  @Composable RowScope.() -> Unit  = {
      Text(
          text = "Установить", 
          fontSize = 16.sp, 
          color = colorResource(id = R.color.text1), 
          modifier = Modifier.padding(horizontal = 10.dp)
      )
  }

  /**
   * Uses ResponsiveTextView with maxLines = 1, so this longer label stays on a single line,
   * whereas the plain Text labels may wrap.
   */
  val calibrateWithoutFuelButtonLabel:  @Composable RowScope.() -> Unit  = {
      ResponsiveTextView(
          modifier = Modifier.padding(horizontal = 10.dp), 
          text = "ОТКАЛИБРОВАТЬ БЕЗ ТОПЛИВА", 
          textStyle = TextStyle(
              fontSize = 16.sp, 
              color = colorResource(id =
              R.color.text1)
          ),
          maxLines = 1
      )
  }
}
