package com.gardato.arnavisensorconfigurator.compose.bas.welcome

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardato.arnavisensorconfigurator.R

// Step one of the welcome screen: the sensor picture, the description and the rows of mode
// icons with their labels and small canvas markers.
@Composable
private fun BasSensorWelcomeStep1View() {

    // This function emits its children without a root layout of its own, so how they are stacked
    // depends on the layout of the caller that invokes it.
    Image(painter = painterResource(id = R.drawable.bas_sensor), contentDescription = "BAS Sensor", modifier = Modifier.height(120.dp))
    Spacer(modifier = Modifier.height(10.dp))
    Column {
        // Two spans let "BAS v6" take the blue colour while "Датчик " keeps text1. The trailing
        // space belongs to the first span, so it is not coloured blue.
        Text(text = buildAnnotatedString {
            withStyle(style = SpanStyle(color = colorResource(R.color.text1))) {
                append("Датчик ")
            }
            withStyle(style = SpanStyle(color = colorResource(R.color.blue))) {
                append("BAS v6")
            }
        }, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 20.sp)
        Spacer(modifier = Modifier.height(5.dp))
        // The letter before "ство" is written as и followed by the combining breve U+0306 rather
        // than the precomposed й. A plain string comparison or search using the precomposed letter
        // will not match this text.
        Text(text = "Универсальное устрои\u0306ство,\n" +
                "с несколькими режимами работы:", color = colorResource(R.color.text1), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, fontSize = 15.sp, fontWeight = FontWeight.Light)
    }

    Spacer(modifier = Modifier.height(20.dp))
    Column {
        Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
            Image(
                painter = painterResource(id = R.drawable.bas_manual_icon_store),
                contentDescription = "Angle",
                modifier = Modifier.size(26.dp)
            )
            // A fixed 20 dp slot holds the 5 dp marker. Since every icon is 26 dp, each label
            // starts 46 dp after its icon's left edge in all seven rows.
            Row(
                modifier = Modifier.width(20.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top
            ) {
                // colorResource is composable, so it is read here during composition and captured
                // by the draw lambda, which is not a composable scope and cannot call it.
                val color = colorResource(R.color.blue)
                // drawCircle's radius is in pixels while the canvas size is in dp, and the circle
                // is centred on the canvas by default. At density 2.0 the 5 dp canvas is 10 px,
                // exactly the dot's 10 px diameter. At 3.0 the canvas is 15 px and the dot spans
                // two thirds of it. At 1.0 the canvas is only 5 px, narrower than the dot.
                Canvas(modifier = Modifier.size(5.dp)) {
                    drawCircle(color = color, radius = 5f)
                }
            }

                Text(
                    text = "Склад",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            // This row repeats the layout of the first row; only the icon and the label change.
            // Any change to sizes or the marker has to be made in all seven rows to keep them
            // aligned.
            Row (verticalAlignment = Alignment.CenterVertically){
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_angle),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Угол",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_bucket),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Ковш",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_bucket_1),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }

                Text(
                    text = "Отвал",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (
                verticalAlignment = Alignment.CenterVertically
            ) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_rotation_left),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вращение параллельно оси",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically) {
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_rotation_right),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вращение перпендикулярно оси",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(10.dp))
            Row (verticalAlignment = Alignment.CenterVertically){
                Spacer(modifier = Modifier.weight(1f))
                Image(
                    painter = painterResource(id = R.drawable.bas_manual_icon_vibration),
                    contentDescription = "Angle",
                    modifier = Modifier.size(26.dp)
                )
                Row(
                    modifier = Modifier.width(20.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    val color = colorResource(R.color.blue)
                    Canvas(modifier = Modifier.size(5.dp)) {
                        drawCircle(color = color, radius = 5f)
                    }
                }
                Text(
                    text = "Вибрация",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 15.sp,
                    color = colorResource(R.color.blue),
                    fontWeight = FontWeight.Bold
                )
                Spacer(modifier = Modifier.weight(1f))
            }
            // The larger 40 dp gap sets the closing line apart from the list of modes, since that
            // line applies to every mode above it.
            Spacer(modifier = Modifier.height(40.dp))

            Text(text = "В каждом из режимов датчик подсчитывает моточасы", modifier = Modifier.fillMaxWidth(), color = colorResource(R.color.blue), fontWeight = FontWeight.Bold, fontSize = 15.sp, textAlign = TextAlign.Center)

        }
}
