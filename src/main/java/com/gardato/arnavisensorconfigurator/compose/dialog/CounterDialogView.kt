/*
 * Shows a modal dialog in which the user scrolls a picker over the whole numbers from min to max,
 * then confirms one value or dismisses. Both confirm and dismiss only call back to the caller, so
 * the caller must stop composing the dialog to close it.
 */
package com.gardato.arnavisensorconfigurator.compose.dialog

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import com.gardato.arnavisensorconfigurator.R
import com.gardato.arnavisensorconfigurator.compose.picker.PickerView
import com.gardato.arnavisensorconfigurator.state.PickerState
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme

/**
 * min and max are both included, so min = 0 and max = 3 give the labels "Авто", "1", "2" and "3".
 * If min is greater than max, the list is empty.
 */
@Composable
fun CounterDialogView(
    onCloseEvent: () -> Unit = {},
    onConfirmEvent: (selectedValue: Int) -> Unit = {},
    min: Int = 1,
    max: Int = 10,
    selectedValue: Int = min
) {

    // The value 0 is shown as "Авто" and mapped back to 0 on confirm
    val values: List<String> = remember {(min..max).map { value -> if (value == 0) "Авто" else "$value"} }
    // Neither remember call takes keys, so the label list and the picker state are built only on
    // the first composition. Later changes to min, max or selectedValue have no effect while the
    // dialog stays shown.
    val valuesPickerState = remember {
        PickerState().apply{
            selectedItem = "$selectedValue"
        }
    }

    // The confirm button reads selectedItem when it is clicked, so the callback gets the picker's
    // last scroll position. For example, the label "7" is passed on as 7.
    AlertDialog(
        onDismissRequest = {
            onCloseEvent()
        },
        confirmButton = {
            Button(
                onClick = {
                    onConfirmEvent(if (valuesPickerState.selectedItem == "Авто") 0 else valuesPickerState.selectedItem.toInt())
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.blue)
                )
            ) {
                Text(text = "Ok")
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    onCloseEvent()
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = colorResource(id = R.color.primary_variant),
                    contentColor = colorResource(id = R.color.blue)
                )
            ) {
                Text(text = "Отменить")
            }
        },
        title = {
            Row{
                Text("Выбрать Hot Tune")
            }
        },
        text = {
            PickerView(
                list = values,
                state = valuesPickerState,
                modifier = Modifier.padding(8.dp),
                textStyle = TextStyle(fontSize = 16.sp)
            )
        },
        containerColor = colorResource(id = R.color.secondary),
        properties = DialogProperties()
    )

}

@Preview(
    showBackground = true,
    showSystemUi = true
)
@Composable
fun CounterDialogViewPreview() {
    ArnaviSensorConfiguratorTheme {
        // Uses the default arguments, which give the labels 1 to 10, a starting selection of "1"
        // and callbacks that do nothing.
        CounterDialogView()
    }
}
