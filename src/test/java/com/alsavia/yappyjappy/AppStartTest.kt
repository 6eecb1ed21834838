package com.alsavia.yappyjappy

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsConversationList() {
        TestApp.fresh()
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("まだ会話がありません").assertExists()
        println(compose.onRoot().printToString())
    }
}
