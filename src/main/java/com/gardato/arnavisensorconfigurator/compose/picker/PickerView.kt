/*
 * Shows a list of strings in a fixed-height scrolling column, and tapping a row stores that string
 * in the shared PickerState. Each row reads state.selectedItem to pick its colour, so the
 * highlight follows the stored value. The initial scroll position comes from where the preselected
 * item sits in the list.
 */
package com.gardato.arnavisensorconfigurator.compose.picker

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.state.PickerState
import com.gardato.arnavisensorconfigurator.state.rememberPickerState
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * Vertical scrolling list of the items; a tap writes the item into state.selectedItem, which is
 * shown in blue.
 */
@Composable
fun PickerView(
    list: List<String>,
    state: PickerState,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
) {
    // Starts one row above the preselected item, so it shows in the middle of the three rows.
    val listState = rememberLazyListState(
        initialFirstVisibleItemIndex = (list.indexOf(state.selectedItem) - 1).coerceAtLeast(0)
    )

    // The fixed 120 dp height makes longer lists scroll inside that window instead of growing the
    // layout.
    LazyColumn(
        state = listState,
        modifier = modifier.height(120.dp).fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Rows are matched to the selection by string value, so duplicate entries in the list
        // would all show in blue at once.
        items(list) { item ->
            Text(
                text = item,
                style = textStyle,
                color = colorResource(if (item == state.selectedItem) R.color.blue else R.color.text1),
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { state.selectedItem = item }
                    .padding(vertical = 8.dp)
            )
        }
    }
}

@Preview
@Composable
fun PickerViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // If the state's selectedItem is not among "1" to "10", indexOf gives -1, and -1 - 1 = -2
        // is clamped to 0, so the list opens at the top.
        PickerView(list = (1..10).map { "$it" }, state = rememberPickerState())
    }
}
