package com.alsavia.yappyjappy

import android.app.Application
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.alsavia.yappyjappy.data.ChatMessage
import com.alsavia.yappyjappy.data.Repo
import com.alsavia.yappyjappy.net.ChatClient

/** Test helper: a fresh Repo for each test, and the stand-in provider server from stubs/. */
object TestApp {
    private val stub: String by lazy {
        System.getProperty(ChatClient.BASE_URL_PROPERTY) ?: run {
            val process = ProcessBuilder("java", "stubs/ProviderStub.java", "0").redirectErrorStream(true).start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val port = process.inputStream.bufferedReader().readLine().substringAfterLast(' ')
            "http://127.0.0.1:$port".also { System.setProperty(ChatClient.BASE_URL_PROPERTY, it) }
        }
    }

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    /** Starts the app; [closeAll] ends it, so no screen outlives its test. */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    fun closeAll() {
        scenarios.forEach { it.close() }
        scenarios.clear()
    }

    /** Repo keeps its stores across tests in one sandbox; each test gets its own app's files. */
    fun fresh(): Application {
        stub
        Repo::class.java.getDeclaredField("settings").apply { isAccessible = true }.set(null, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        Repo.init(app)
        return app
    }

    /** Waits for work off the main thread: the main looper runs only while the test idles it. */
    fun ComposeTestRule.await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(20)
            waitForIdle()
        }
    }

    /** Sends from the open chat's input and waits for the stored reply. */
    fun ComposeTestRule.send(text: String): ChatMessage {
        onNode(hasSetTextAction()).performTextInput(text)
        onNodeWithContentDescription("Send").performClick()
        val id = Repo.settings.lastOpenConversationId!!
        await { Repo.conversations.load(id)?.messages?.lastOrNull()?.text?.isNotBlank() == true }
        return Repo.conversations.load(id)!!.messages.last()
    }
}
