package com.gardato.arnavisensorconfigurator.update

import android.content.Context

/**
 * Creates the update provider of this build's flavor; the direct flavor updates itself from the
 * self-hosted update server.
 */
object UpdateProviderFactory {
    fun create(context: Context): UpdateProvider = SelfHostedUpdateProvider(context)
}
