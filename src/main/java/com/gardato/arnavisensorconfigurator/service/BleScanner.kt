package com.gardato.arnavisensorconfigurator.service

val SCAN_PERMISSIONS: Array<String> = if (android.os.Build.VERSION.SDK_INT >= 31)
    arrayOf(android.Manifest.permission.BLUETOOTH_SCAN)
else
    arrayOf(
        android.Manifest.permission.BLUETOOTH_ADMIN,
        android.Manifest.permission.ACCESS_FINE_LOCATION,
    )
