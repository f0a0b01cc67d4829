/*
 * Draws a four-tab bottom bar for the fuel table sensor screens and reports taps through
 * callbacks. It keeps no state of its own. The caller passes selectedIndex to choose the
 * highlighted tab and must pass a new value after a tap, or the highlight stays where it was. Each
 * tap calls onSelectItem with the tab position, then the callback for that tab.
 */
package com.gardato.arnavisensorconfigurator.compose.navigationBar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Every parameter has a default, so the bar can be drawn with no arguments. A selectedIndex
 * outside 0..3 highlights no tab.
 */
@Composable
fun FuelTableSensorNavigationBarView(
    selectedIndex: Int = 0,
    onSelectItem: (Int) -> Unit = {},
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {},
    onTableClick: () -> Unit = {},
    ) {

    // A label's position in this list is its tab index. The when branches for callbacks and icons
    // below depend on this order. Reordering the list alone would pair labels with the wrong icons
    // and callbacks.
    val items = listOf(
        "Текущие данные",
        "Настройки",
        "Тарировочная таблица",
        "Сервисное меню"
        )

    NavigationBar(
        containerColor = colorResource(R.color.secondary),
    ) {
        // The label text also serves as the icon's contentDescription, so screen readers announce
        // the same words.
        items.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = {
                    onSelectItem(index)
                    when (index) {
                        0 -> onMainClick()
                        1 -> onSettingsClick()
                        2 -> onTableClick()
                        3 -> onServiceClick()
                    }
                },
                icon = {
                    when (index) {
                        0 -> Icon(
                            painter = painterResource(id = R.drawable.monitor),
                            contentDescription = item
                        )

                        1 -> Icon(
                            painter = painterResource(id = R.drawable.settings),
                            contentDescription = item
                        )

                        2 -> Icon(
                            painter = painterResource(id = R.drawable.table),
                            contentDescription = item
                        )
                        3 -> Icon(
                            painter = painterResource(id = R.drawable.command),
                            contentDescription = item
                        )
                    }
                },
                label = {
                    Column(
                        modifier = Modifier.height(28.dp), // фиксированная высота = 2 строки
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Center alignment centres the lines inside the text. The column keeps the
                        // text block at the start.
                        Text(
                            text = item,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center,
                            lineHeight = 13.sp
                        )
                    }
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = colorResource(R.color.blue),
                    selectedTextColor = colorResource(R.color.blue),
                    indicatorColor = Color.Transparent,
                    unselectedIconColor = colorResource(R.color.text1),
                    unselectedTextColor = colorResource(R.color.text1)
                )
            )
        }
    }
}

/**
 * Uses all default arguments, so the first tab appears selected and taps do nothing.
 */
@Preview
@Composable
fun FuelTableSensorNavigationBarViewPreview() {
    ArnaviSensorConfiguratorTheme {
        FuelTableSensorNavigationBarView()
    }
}
