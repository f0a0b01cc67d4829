/*
 * Draws a three-item bottom navigation bar in which each item's position in the label list picks
 * its highlight, its icon and the callback a tap fires. The caller owns the selection: taps are
 * only reported, so the highlight moves only when the caller passes the new index back.
 */
package com.gardato.arnavisensorconfigurator.compose.navigationBar

import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.sp

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Every parameter has a default, so with no arguments the first item is highlighted and taps do
 * nothing. A selectedIndex outside 0 to 2 leaves no item highlighted.
 */
@Composable
fun SensorNavigationBarView(
    selectedIndex: Int = 0,
    onSelectItem: (Int) -> Unit = {},
    onMainClick: () -> Unit = {},
    onSettingsClick: () -> Unit = {},
    onServiceClick: () -> Unit = {}
) {
    // Positions 0, 1 and 2 must match the icon and click branches below, so reordering or adding
    // labels has to be mirrored there.
    val items = listOf(
        "Текущие данные",
        "Настройки",
        "Сервисное меню"
    )

    NavigationBar(
        containerColor = colorResource(R.color.secondary)
    ) {
        // onSelectItem always runs before the item's own callback; tapping the second label calls
        // onSelectItem(1), then onSettingsClick().
        items.forEachIndexed { index, item ->
            NavigationBarItem(
                selected = index == selectedIndex,
                onClick = {
                    onSelectItem(index)
                    when (index) {
                        0 -> onMainClick()
                        1 -> onSettingsClick()
                        2 -> onServiceClick()
                    }
                },
                icon = {
                    when (index) {
                        0 -> Icon(painter = painterResource(R.drawable.monitor), contentDescription = item)
                        1 -> Icon(painter = painterResource(R.drawable.settings), contentDescription = item)
                        2 -> Icon(painter = painterResource(R.drawable.command), contentDescription = item)
                    }
                },
                label = {
                    Text(item, fontSize = 12.sp)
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

@Preview(showBackground = true)
@Composable
fun SensorNavigationBarViewPreview() {
    ArnaviSensorConfiguratorTheme {
        SensorNavigationBarView()
    }
}
