package com.dravolin.importer

import android.provider.Settings
import android.widget.VideoView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class GuideActivityTest {
    @get:Rule val compose = createAndroidComposeRule<GuideActivity>()

    private fun text(id: Int) = compose.activity.getString(id)

    @Test
    fun showsTitleAndFirstStepAndOpensAnother() {
        compose.onNodeWithText(text(R.string.guide_title)).assertExists()
        compose.onNodeWithText(text(R.string.guide_intro_body)).assertExists()
        compose.onNodeWithText(text(R.string.guide_pair_title)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.guide_pair_body)).assertExists()
        compose.onNodeWithText(text(R.string.guide_intro_body)).assertDoesNotExist()
    }

    @Test
    fun openSettingsStartsDeveloperSettingsAndBackCloses() {
        compose.onNodeWithText("Open Settings").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, started.action)
        compose.onNodeWithText("← Settings").performClick()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun choosingLanguageStoresItAndRecreates() {
        val before = compose.activity
        compose.onNodeWithContentDescription("Language: English").performClick()
        compose.onNodeWithText("Deutsch").performClick()
        compose.waitForIdle()
        assertEquals("de", AppLanguage.selected(compose.activity))
        assertTrue(before !== compose.activity)
    }

    @Test
    fun playStartsVideoOnGuideUrl() {
        compose.onAllNodesWithContentDescription(text(R.string.video_guide_play)).onFirst().performScrollTo().performClick()
        compose.waitForIdle()
        val video = findVideo(compose.activity.window.decorView)
        assertEquals(AppLanguage.videoUrl(compose.activity), shadowOf(video).videoURIString)
    }

    private fun findVideo(view: android.view.View): VideoView? = when (view) {
        is VideoView -> view
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findVideo(view.getChildAt(it)) }
        else -> null
    }
}
