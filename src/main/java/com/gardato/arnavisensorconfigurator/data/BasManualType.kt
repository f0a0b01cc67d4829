package com.gardato.arnavisensorconfigurator.data

/**
 * BAS detection modes that have a manual (training) overlay.
 */
enum class BasManualType { STORE, ANGLE, ROTATION, VIBRATION, BUCKET, BUCKET_TILT }
