package io.fenteno.views.flows

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.core.os.bundleOf

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.PLYError
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.PLYPresentationView
import io.fenteno.views.presentation.models.PLYTransition

object PLYFlowManager {
    /** True while a flow activity is shown. */
    var isRunning = false
        internal set
    var closeCallback: ((PLYPresentationOutcome) -> Unit)? = null
    var presentedCallback: ((PLYPresentationBase.Loaded?, PLYError?) -> Unit)? = null
}

/** Shows a presentation's request full screen, for the SDK's own display. */
class PLYFlowActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PLYFlowManager.isRunning = true
        setContentView(PLYPresentationView(this, intent.extras!!))
    }

    override fun onDestroy() {
        PLYFlowManager.isRunning = false
        super.onDestroy()
    }

    companion object {
        fun newIntent(context: Context, presentation: PLYPresentationBase.Loaded, transition: PLYTransition?): Intent {
            val request = presentation.request ?: PLYPresentationRequest()
            // Once the view is loaded, the flow's presented callback hears of it.
            val shown = request.copy(onLoaded = { success ->
                request.onLoaded?.invoke(success)
                if (success) PLYFlowManager.presentedCallback?.invoke(presentation, null)
            })
            val displayMode = transition?.type ?: PLYPresentationDisplayMode.FULL_SCREEN
            return Intent(context, PLYFlowActivity::class.java)
                .putExtras(bundleOf("request" to shown, "displayMode" to displayMode.name))
        }
    }
}
