/*
 * The start command (README): runs the app under Robolectric as Android starts it. Robolectric
 * creates the manifest's App; this adds the host steps it leaves out (the call log and contacts
 * stand-ins from stubs/, the manifest's App Startup provider that brings up WorkManager), then
 * launches MainActivity through the launcher intent and prints the texts of its first screen.
 */
package rs.evnezo

import android.provider.CallLog
import android.provider.ContactsContract
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import rs.evnezo.stubs.CallLogProvider
import rs.evnezo.stubs.ContactsProvider

@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        Robolectric.setupContentProvider(CallLogProvider::class.java, CallLog.AUTHORITY)
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "rs.evnezo.androidx-startup")
        val app = RuntimeEnvironment.getApplication()
        ActivityScenario.launch<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        println("${app.javaClass.name} → ${MainActivity::class.java.name}")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
    }
}
