/*
 * Entry activity that sets edge-to-edge system bars, starts analytics only outside debug builds,
 * loads stored settings and initializes the update coordinator before showing the Compose UI
 * rooted at InitView inside the app theme. Activity results are forwarded to UpdateCoordinator.
 * The base context is rebuilt with a fixed font scale, so the user's system font-size setting does
 * not change text size.
 */
package com.gardato.arnavisensorconfigurator

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.gardato.arnavisensorconfigurator.compose.InitView
import com.gardato.arnavisensorconfigurator.service.AppInfoService
import com.gardato.arnavisensorconfigurator.service.LocalStorageService
import com.gardato.arnavisensorconfigurator.ui.theme.ArnaviSensorConfiguratorTheme
import com.gardato.arnavisensorconfigurator.update.UpdateCoordinator
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both bars use the dark style with a transparent scrim, so content draws behind the
        // status and navigation bars.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT))
        super.onCreate(savedInstanceState)
        // Analytics is activated only when isDebug is false, so debug builds send no events.
        if (AppInfoService.isDebug == false) {
            val config = AppMetricaConfig.newConfigBuilder(AppInfoService.appMetricaApiKey).build()
// Initialize the AppMetrica SDK
            AppMetrica.activate(this, config)
        }

        // Settings load and the update coordinator is initialized before setContent, so both have
        // run by the time InitView first composes.
        LocalStorageService.loadSettings(this)
        UpdateCoordinator.init(this)
        setContent {
            ArnaviSensorConfiguratorTheme {
                    // A surface container using the 'background' color from the theme
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        InitView()
                    }
            }
        }
    }
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request and result codes are forwarded; the returned Intent is not passed on.
        UpdateCoordinator.onActivityResult(requestCode, resultCode)
    }

    override fun attachBaseContext(newBase: Context) {

        // The incoming configuration is copied so the original is left unchanged. Forcing
        // fontScale to 1 means that with a system scale of 1.3, 14.sp still renders at 14 scaled
        // pixels rather than about 18.
        val config = Configuration(newBase.resources.configuration)
        config.fontScale = 1f
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}
