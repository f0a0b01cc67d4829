/*
 * Fixed color palette; ThemeKt builds its dark Material scheme from these values, and text1 is the
 * same value as White1.
 */
package com.gardato.arnavisensorconfigurator.ui.theme

import androidx.compose.ui.graphics.Color

val Blue1 = Color(0xFF0CA5DC)
val blue2 = Color(0xFF01B6CB)
val Green1 = Color(0xFF00A702)
val Yellow1 = Color(0xFFD9E61D)
val red1 = Color(0xFFEC4040)
val Black1 = Color(0xFF0B1322)
val Black2 = Color(0xFF172030)
val Grey1 = Color(0XFF222D40)
val Grey2 = Color(0XFF8596AA)
val White1 = Color(0XFFF5F5F5)
val white = Color(0xFFFFFFFF)
val text1 = White1
