/*
 * Robolectric tests that push presentation actions through ActionsOrchestrator's queue and check
 * what each leaves behind: started intents, Controller.outcome, the presentation's state,
 * collected events and error logs. Most tests first show a presentation with Display.buildView so
 * the actions have a displayed screen to report to. They then call run, which idles the main
 * looper so the queued work finishes before the asserts. The Fenteno, Controller and AppStore
 * objects are static, so start installs the event listener before each test and reset puts back
 * everything a test may change.
 */
package io.fenteno

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import io.fenteno.common.ActionFailedException
import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.fentenoScope
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYInterceptResult
import io.fenteno.ext.PLYRunningMode
import io.fenteno.ext.State
import io.fenteno.ext.presentation.PLYPresentationAction as Action
import io.fenteno.ext.presentation.PLYPresentationAction.Navigate
import io.fenteno.ext.presentation.PLYPresentationBase.Loaded
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.ext.presentation.PLYPresentationState
import io.fenteno.ext.presentation.PLYPresentationType
import io.fenteno.ext.presentation.PLYPurchaseResult
import io.fenteno.managers.PLYManager
import io.fenteno.managers.PLYStoreManager
import io.fenteno.managers.presentation.PLYPresentationDisplayController as Display
import io.fenteno.models.PLYFlow
import io.fenteno.models.PLYPlan
import io.fenteno.models.PLYWebCheckoutProvider
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.models.presentation.PresentationDisplayMethod
import io.fenteno.views.PLYTVLinkActivity
import io.fenteno.views.PLYWebViewActivity
import io.fenteno.views.flows.PLYFlowActivity
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.PLYPresentationViewController as Controller
import io.fenteno.views.presentation.models.PLYTransition

import java.time.Duration

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeout

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

import store.AppStore

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val plan = PLYPlan("plan", "product")
    /**
     * Filled by the listener that start installs; tests compare the whole list, so any extra event
     * fails them.
     */
    private val events = mutableListOf<PLYEvent>()
    /**
     * Appended by the dismiss callback given to buildView, so its size counts how often the shown
     * presentation closed.
     */
    private val outcomes = mutableListOf<PLYPresentationOutcome>()
    /**
     * Counts onLoaded calls of show's request: one for the first display, one more for each
     * reload.
     */
    private var loads = 0

    @Before fun start() {
        Fenteno.Builder(app).build()
        Fenteno.eventListener = { events += it }
    }

    @After fun reset() {
        // Rebuilt in Full mode so that a test that built Observer mode does not carry it into the
        // next test.
        Fenteno.Builder(app).runningMode(PLYRunningMode.Full).build()
        Fenteno.actionInterceptor = null
        Fenteno.eventListener = null
        Fenteno.userId = null
        Controller.current = null
        Controller.clearOutcome()
        AppStore.answerPaid = false
        AppStore.purchases.clear()
    }

    /**
     * Runs only the tasks due now on the paused main looper; delayed tasks wait until a test
     * advances the clock with idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the action through the queue as the presentation's content does, and returns how it ended. */
    private fun run(action: Action, skipInterceptor: Boolean = false): Result<Unit> {
        // Main.immediate starts enqueue at once on the test thread, and runCatching keeps any
        // throwable, CancellationException included, as the Result. getCompleted throws if the job
        // is still pending after idle, so run only suits actions that end within one idle.
        // webCheckoutWaitsForThePayment builds its own job for that reason.
        val job = fentenoScope.async(Dispatchers.Main.immediate) {
            runCatching { ActionsOrchestrator.enqueue(action, null, skipInterceptor) }
        }
        idle()
        return job.getCompleted()
    }

    /**
     * Each call removes one recorded start, newest first, and gives null when none is left. Tests
     * therefore read an intent once and use a null result to prove nothing was started.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Only ERROR entries tagged "Fenteno" count; tests call single() on the result, so exactly one
     * such error must have been logged.
     */
    private fun errors() = ShadowLog.getLogsForTag("Fenteno").filter { it.type == android.util.Log.ERROR }

    /** Shows a NORMAL presentation in an activity through buildView, as an app does. */
    private fun show(flow: PLYFlow? = null): PLYPresentationView {
        val presentation = Loaded(placementId = "onboarding", screenId = "s1", flow = flow)
        val request = PLYPresentationRequest(contentId = "content", onLoaded = { loads++ })
        // The !! relies on buildView giving a view here; it can return null, as the DEACTIVATED
        // test shows. The view is attached before idle so its load runs and calls onLoaded.
        val view = Display.buildView(
            presentation, Robolectric.buildActivity(Activity::class.java).setup().get(),
            PLYPresentationDisplayMode.FULL_SCREEN, request) { outcomes += it }!!
        (view.context as Activity).setContentView(view)
        idle()
        return view
    }

    private fun clickClose(view: PLYPresentationView) {
        (0 until view.childCount).map(view::getChildAt).first { it is Button && it.text == "Close" }.performClick()
        idle()
    }

    /**
     * With reference "ref1" and parameter name "ref", webCheckoutWaitsForThePayment expects the
     * state URL to end in ?client_reference_id=ref1 and the opened URL to end in ?ref=ref1.
     */
    private fun checkout(provider: PLYWebCheckoutProvider = PLYWebCheckoutProvider.STRIPE) =
        Action.WebCheckout(Uri.parse("https://pay.example/c"), "ref1", "ref", provider)

    /**
     * After one idle only the checkout's page has been opened. The store answers unpaid, and the
     * checkout holds the promo code and mailto actions until the clock moves two minutes on.
     */
    @Test fun queueRunsInOrderAndDeferredActionHoldsTheRest() {
        ActionsOrchestrator.post(checkout(), null)
        ActionsOrchestrator.post(Action.OpenPromoCode, null)
        ActionsOrchestrator.post(Navigate(null, Uri.parse("mailto:a@b.c")), null)
        idle()
        assertTrue(started()!!.dataString!!.startsWith("https://pay.example/c"))
        assertNull(started())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // The most recent start comes first.
        assertEquals("mailto:a@b.c", started()!!.dataString)
        assertEquals(PLYStoreManager.promoCodeUrl, started()!!.dataString)
    }

    /**
     * An interceptor that answers SUCCESS stands for the action itself. Purchase and Restore
     * record their outcomes without touching the store, and OpenPromoCode starts nothing.
     * skipInterceptor hands the action back to the SDK, which opens the promo code page.
     */
    @Test fun interceptorHandlesTheActionOrLeavesItToTheSdk() {
        Fenteno.actionInterceptor = { _, _ -> PLYInterceptResult.SUCCESS }
        show()
        assertTrue(run(Action.Purchase(plan)).isSuccess)
        assertEquals(PLYPresentationOutcome(result = PLYPurchaseResult.PURCHASED, plan = plan), Controller.outcome)
        assertTrue(AppStore.purchases.isEmpty())
        run(Action.Restore)
        assertEquals(PLYPurchaseResult.RESTORED, Controller.outcome!!.result)
        run(Action.OpenPromoCode)
        assertNull(started())
        run(Action.OpenPromoCode, skipInterceptor = true)
        assertEquals(PLYStoreManager.promoCodeUrl, started()!!.dataString)
    }

    /**
     * withTimeout(0) throws TimeoutCancellationException, a CancellationException, and it reaches
     * the caller with that type. A FAILED answer and a thrown exception both end as
     * ActionFailedException. None of the three opens anything.
     */
    @Test fun interceptorThatFailsOrThrowsFailsTheAction() {
        // An interceptor that times out fails its action alone; the queue goes on.
        Fenteno.actionInterceptor = { _, _ -> withTimeout(0) { PLYInterceptResult.SUCCESS } }
        assertTrue(run(Action.Login).exceptionOrNull() is CancellationException)
        Fenteno.actionInterceptor = { _, _ -> PLYInterceptResult.FAILED }
        assertTrue(run(Action.Login).exceptionOrNull() is ActionFailedException)
        Fenteno.actionInterceptor = { _, _ -> throw IllegalStateException("boom") }
        assertTrue(run(Action.Login).exceptionOrNull() is ActionFailedException)
        assertNull(started())
    }

    /**
     * While the user is anonymous, Login logs one error and does not reload, so loads stays at the
     * 1 from the first display. After userLogin the same action reloads the screen, and loads
     * becomes 2.
     */
    @Test fun loginReloadsTheScreenOnceTheUserIsLoggedIn() {
        show()
        run(Action.Login)
        assertEquals(1, loads)
        assertTrue(errors().single().msg.contains("anonymous"))
        Fenteno.userLogin("user")
        run(Action.Login)
        assertEquals(2, loads)
    }

    @Test fun promoCodeOpensTheRedeemPage() {
        run(Action.OpenPromoCode)
        val intent = started()!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(PLYStoreManager.promoCodeUrl, intent.dataString)
    }

    /**
     * Both actions take the same path: each starts PLYFlowActivity with request p2 and the
     * transition's mode name, and each reports one PresentationOpened.
     */
    @Test fun openPresentationAndSecondPresentationShowTheScreen() {
        val drawer = PLYTransition(PLYPresentationDisplayMode.DRAWER)
        for (action in listOf(Action.OpenPresentation("p2", drawer), Action.OpenSecondPresentation("p2", drawer))) {
            run(action)
            val intent = started()!!
            assertEquals(PLYFlowActivity::class.java.name, intent.component!!.className)
            assertEquals("p2", (intent.getSerializableExtra("request") as PLYPresentationRequest).presentationId)
            assertEquals("DRAWER", intent.getStringExtra("displayMode"))
        }
        assertEquals(List(2) { PLYEvent.PresentationOpened("p2") }, events)
    }

    @Test fun openPlacementShowsThePlacement() {
        run(Action.OpenPlacement("home"))
        val request = started()!!.getSerializableExtra("request") as PLYPresentationRequest
        assertEquals("home", request.placementId)
        assertEquals(listOf(PLYEvent.PlacementOpened("home")), events)
    }

    /**
     * Each URL kind goes to its own target. A .pdf link gets the application/pdf type, a titled
     * link carries its title, and an untitled web link opens PLYWebViewActivity titled with the
     * host. A tel link opens as is. A store link first goes out as an ACTION_VIEW intent.
     */
    @Test fun navigateOpensEachKindOfUrlWhereItBelongs() {
        run(Navigate(null, Uri.parse("https://x.io/terms.pdf")))
        assertEquals("application/pdf", started()!!.type)
        run(Navigate("Terms", Uri.parse("https://x.io/terms")))
        assertEquals("Terms", started()!!.getStringExtra("title"))
        run(Navigate(null, Uri.parse("https://x.io/terms")))
        val web = started()!!
        assertEquals(PLYWebViewActivity::class.java.name, web.component!!.className)
        assertEquals("x.io", web.getStringExtra("title"))
        run(Navigate(null, Uri.parse("tel:123")))
        assertEquals("tel:123", started()!!.dataString)
        val store = Navigate(null, Uri.parse("https://play.google.com/store/apps"))
        run(store)
        assertEquals(Intent.ACTION_VIEW, started()!!.action)
        // From here on, starting an intent that no activity resolves throws. The store URL has no
        // handler, so the second run shows it falling back to PLYWebViewActivity once that
        // activity is registered.
        shadowOf(app).checkActivities(true)
        shadowOf(app.packageManager).addOrUpdateActivity(ActivityInfo().apply {
            packageName = app.packageName
            name = PLYWebViewActivity::class.java.name
        })
        run(store)
        assertEquals(PLYWebViewActivity::class.java.name, started()!!.component!!.className)
    }

    /**
     * The television qualifier gives the device a TV ui mode, where a titled link opens
     * PLYTVLinkActivity instead of a web view.
     */
    @Test @Config(qualifiers = "television")
    fun navigateOnTvShowsTheLink() {
        run(Navigate("Terms", Uri.parse("https://x.io/terms")))
        assertEquals(PLYTVLinkActivity::class.java.name, started()!!.component!!.className)
    }

    @Test fun failedLaunchIsLoggedNotThrown() {
        // With no context to start from, the action still succeeds and only logs one error
        // beginning "Unable to open".
        PLYManager.safeContext = null
        assertTrue(run(Action.OpenPromoCode).isSuccess)
        assertTrue(errors().single().msg.startsWith("Unable to open"))
    }

    /**
     * The first purchase is answered unpaid and leaves no outcome and no stored product. The paid
     * one then records PURCHASED, syncs exactly ["product"] to the backend and hides the progress
     * bar.
     */
    @Test fun purchaseRunsOnTheStoreAndSynchronizes() {
        val view = show()
        run(Action.Purchase(plan))
        assertNull(Controller.outcome)
        AppStore.answerPaid = true
        assertTrue(run(Action.Purchase(plan)).isSuccess)
        assertEquals(PLYPresentationOutcome(result = PLYPurchaseResult.PURCHASED, plan = plan), Controller.outcome)
        assertEquals(listOf("product"), AppStore.synchronizedPurchases)
        assertEquals(View.GONE, (0 until view.childCount).map(view::getChildAt).first { it is android.widget.ProgressBar }.visibility)
    }

    @Test fun restoreGetsThePurchasesBack() {
        show()
        AppStore.answerPaid = true
        AppStore.purchases += "product"
        run(Action.Restore)
        // A restore outcome carries no plan, unlike a purchase outcome.
        assertEquals(PLYPresentationOutcome(result = PLYPurchaseResult.RESTORED), Controller.outcome)
    }

    /**
     * In Observer mode, Purchase logs one error naming Observer mode and Restore logs nothing
     * more. The store's list stays as the test set it, and neither action sets an outcome, even
     * though the store answers paid.
     */
    @Test fun purchaseAndRestoreWithoutTransactionsOnlyResetTheScreen() {
        Fenteno.Builder(app).runningMode(PLYRunningMode.Observer).build()
        AppStore.answerPaid = true
        show()
        run(Action.Purchase(plan))
        assertTrue(errors().single().msg.contains("Observer mode"))
        AppStore.purchases += "product"
        run(Action.Restore)
        assertEquals(1, errors().size)
        assertEquals(listOf("product"), AppStore.purchases)
        assertNull(Controller.outcome)
    }

    @Test fun webCheckoutWaitsForThePayment() {
        show()
        AppStore.answerPaid = true
        // The job stays pending after idle while the state holds the checkout URL. Advancing two
        // minutes lets the paid check finish it with PURCHASED.
        val job = fentenoScope.async(Dispatchers.Main.immediate) { ActionsOrchestrator.enqueue(checkout(), null) }
        idle()
        val state = PLYStoreManager.state as State.WebCheckoutStarted
        assertEquals("https://pay.example/c?client_reference_id=ref1", state.url)
        assertEquals("https://pay.example/c?ref=ref1", started()!!.dataString)
        assertFalse(job.isCompleted)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertTrue(job.isCompleted)
        assertEquals(PLYPurchaseResult.PURCHASED, Controller.outcome!!.result)
    }

    /**
     * PADDLE ends at once with success: the store state is unchanged and no page is opened.
     */
    @Test fun unsupportedWebCheckoutEndsAtOnce() {
        val state = PLYStoreManager.state
        assertTrue(run(checkout(PLYWebCheckoutProvider.PADDLE)).isSuccess)
        assertEquals(state, PLYStoreManager.state)
        assertNull(started())
    }

    @Test fun nextStepOpensTheMappedScreenOrClosesTheFlow() {
        // The flow maps the action id "next" to screen s2. NextStep "next" opens s2 and passes on
        // the action id and its conditional flag, and an id missing from the map closes the
        // presentation once.
        show(PLYFlow("flow", mapOf("next" to "s2")))
        run(Action.NextStep("next", true, null))
        val request = started()!!.getSerializableExtra("request") as PLYPresentationRequest
        assertEquals(listOf("s2", "next", true), listOf(request.presentationId, request.flowActionId, request.isConditionalFlowAction))
        run(Action.NextStep("none", null, null))
        assertEquals(1, outcomes.size)
    }

    /**
     * Close, Close2 and Unknown run without opening or closing anything; only the button click
     * produces an outcome.
     */
    @Test fun closeActionsExecuteNothingAndTheCloseButtonCloses() {
        val view = show()
        for (action in listOf(Action.Close, Action.Close2, Action.Unknown)) run(action)
        assertNull(started())
        assertTrue(outcomes.isEmpty())
        clickClose(view)
        assertEquals(1, outcomes.size)
    }

    @Test fun buildViewShowsTheMergedRequestAndReportsItsStates() {
        var presented = 0
        val presentation = Loaded(placementId = "onboarding", screenId = "s1", contentId = "own",
            request = PLYPresentationRequest(planId = "plan"), onPresented = { loaded, _ -> if (loaded != null) presented++ })
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = Display.buildView(presentation, activity, PLYPresentationDisplayMode.MODAL,
            PLYPresentationRequest(contentId = "override", onLoaded = { loads++ })) { outcomes += it }!!
        // The request argument's contentId "override" wins over the presentation's "own". planId
        // comes from the presentation's own request, and presentationId comes from its screenId.
        assertEquals(listOf("override", "plan", "s1"), listOf(view.request.contentId, view.request.planId, view.request.presentationId))
        activity.setContentView(view)
        idle()
        assertEquals(listOf(1, 1), listOf(loads, presented))
        assertEquals(PLYPresentationState.Displayed, presentation.state.value)
        clickClose(view)
        assertEquals(PLYPresentationState.Dismissed(outcomes.single()), presentation.state.value)
        assertEquals(presentation, outcomes.single().presentation)
    }

    @Test fun buildViewOfAPresentationThatCantBeEmbeddedReportsAnError() {
        // A DEACTIVATED presentation gives no view; it reports an Error state and one outcome
        // carrying the error.
        val presentation = Loaded(type = PLYPresentationType.DEACTIVATED)
        assertNull(Display.buildView(presentation, app, PLYPresentationDisplayMode.FULL_SCREEN) { outcomes += it })
        assertTrue(presentation.state.value is PLYPresentationState.Error)
        assertTrue(outcomes.single().error != null)
    }

    @Test fun displayFlowShowsThePresentationInAFlowActivity() {
        val dismissed = mutableListOf<PLYPresentationOutcome>()
        val presentation = Loaded(screenId = "s1", userBackgroundColor = 0xFF2196F3,
            displayMode = PLYTransition(PLYPresentationDisplayMode.DRAWER), onDismissed = { dismissed += it })
        assertTrue(Display.displayFlow(presentation, null, PLYPresentationRequest(presentationId = "s1")))
        val intent = started()!!
        val request = intent.getSerializableExtra("request") as PLYPresentationRequest
        // The flags must equal FLAG_ACTIVITY_NEW_TASK exactly, so any extra flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
        // The color 0xFF2196F3 becomes the string "#FF2196F3", and the DRAWER transition becomes
        // the lowercase override "drawer".
        assertEquals(listOf(PresentationDisplayMethod.FETCH_DISPLAY, "#FF2196F3", "drawer"),
            listOf(request.displayMethod, request.backgroundColor, request.displayModeOverride))
        // Building the activity from the started intent displays the presentation and sets
        // Controller.current. Closing that view finishes the activity and passes the outcome to
        // onDismissed.
        val activity = Robolectric.buildActivity(PLYFlowActivity::class.java, intent).setup().get()
        assertEquals(PLYPresentationState.Displayed, presentation.state.value)
        clickClose(Controller.current!!)
        assertTrue(activity.isFinishing)
        assertEquals(PLYPresentationState.Dismissed(dismissed.single()), presentation.state.value)
    }

    @Test fun displayFlowWithNoContextStartsNothing() {
        PLYManager.safeContext = null
        assertFalse(Display.displayFlow(Loaded(), null, PLYPresentationRequest()))
        assertNull(started())
    }

    @Test fun linkScreensShowTitleAndUrl() {
        // Takes the first child of the content frame, which both link screens build as a
        // LinearLayout.
        fun column(activity: Class<out Activity>, intent: Intent) =
            (Robolectric.buildActivity(activity, intent).setup().get().findViewById<ViewGroup>(android.R.id.content)!!).getChildAt(0) as LinearLayout
        // The web screen stacks a title TextView over a WebView loading the URL. The TV screen
        // shows two TextViews, the title and then the URL.
        val web = column(PLYWebViewActivity::class.java, PLYWebViewActivity.newIntent(app, "https://x.io", "X"))
        assertEquals("X", (web.getChildAt(0) as TextView).text)
        assertEquals("https://x.io", shadowOf(web.getChildAt(1) as WebView).lastLoadedUrl)
        val tv = column(PLYTVLinkActivity::class.java, PLYTVLinkActivity.newIntent(app, "https://x.io", "X"))
        assertEquals(listOf("X", "https://x.io"), (0..1).map { (tv.getChildAt(it) as TextView).text.toString() })
    }
}
