package io.fenteno

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.widget.Button

import io.fenteno.common.ActionsOrchestrator
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.managers.presentation.PLYPresentationDisplayController
import io.fenteno.models.PLYPlan
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.PresentationProperties

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** What a host app does with the SDK, run under Robolectric: `mvn -B -q test -Dtest=Example`. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        fun idle() = shadowOf(Looper.getMainLooper()).idle()
        fun printStarted() = generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
            .forEach { println("started: $it ${it.getStringExtra("title") ?: ""}") }

        Fenteno.Builder(app).runningMode(PLYRunningMode.Full).build()
        Fenteno.actionInterceptor = { info, action ->
            println("interceptor: ${action.value} from ${info.presentation?.screenId}, left to the SDK")
            PLYInterceptResult.NOT_HANDLED
        }
        Fenteno.defaultDismissHandler = { println("dismissed: $it") }
        Fenteno.eventListener = { println("event: $it") }
        Fenteno.userLogin("user-1")

        // The SDK shows a presentation in its own activity.
        val flow = PLYPresentationBase.Loaded(screenId = "welcome", userBackgroundColor = 0xFF2196F3,
            onPresented = { loaded, error -> println("presented in a flow: ${loaded?.screenId} $error") })
        PLYPresentationDisplayController.displayFlow(flow, app, PLYPresentationRequest(presentationId = "welcome"))
        val intent = shadowOf(app).nextStartedActivity
        println("started: $intent")
        // Robolectric starts the activity the SDK asked for.
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        println("state: ${flow.state.value}")

        // The app embeds another one in its own activity.
        val embedded = PLYPresentationBase.Loaded(placementId = "onboarding", screenId = "paywall")
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = PLYPresentationDisplayController.buildView(embedded, activity, PLYPresentationDisplayMode.FULL_SCREEN)!!
        activity.setContentView(view)
        idle()
        println("state: ${embedded.state.value}")

        // What the presentation's content raises.
        val properties = PresentationProperties(view.request)
        listOf(
            PLYPresentationAction.Navigate("Terms", Uri.parse("https://example.com/terms")),
            PLYPresentationAction.Navigate(null, Uri.parse("https://example.com/terms.pdf")),
            PLYPresentationAction.OpenPresentation("offer", null),
            PLYPresentationAction.Purchase(PLYPlan("monthly", "product.monthly")),
            PLYPresentationAction.Restore,
        ).forEach { ActionsOrchestrator.post(it, properties) }
        idle()
        printStarted()
        println("outcome: ${PLYPresentationViewController.outcome}")

        // The user closes the embedded presentation.
        (0 until view.childCount).map(view::getChildAt).first { it is Button && it.text == "Close" }.performClick()
        idle()
        println("state: ${embedded.state.value}")
        ShadowLog.getLogsForTag("Fenteno").forEach { println("log ${it.type}: ${it.msg}") }
    }
}
