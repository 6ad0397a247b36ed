package com.dravolin.importer

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class GuideActivity : ComponentActivity() {

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = Color.rgb(10, 10, 26)
        window.navigationBarColor = Color.rgb(10, 10, 26)
        setContent {
            CosmicTheme {
                GuideScreen(
                    onBack = { finish() },
                    selectedLanguage = AppLanguage.selected(this),
                    onLanguageSelected = { tag ->
                        AppLanguage.set(this, tag)
                        recreate()
                    },
                    onOpenDeveloperSettings = {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS))
                    },
                )
            }
        }
    }
}
