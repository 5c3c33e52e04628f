package io.fenteno.managers

import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.presentation.PLYPresentationOutcome
import io.fenteno.models.presentation.PLYPresentationRequest

object PLYEventManager {
    fun newEvent(event: PLYEvent) {
        PLYLogger.log("Event: $event")
        Fenteno.eventListener?.invoke(event)
    }
}

object PLYPresentationManager {
    /** The request of the presentation shown in a view, and where its outcome goes once it closes. */
    var request: PLYPresentationRequest? = null
        private set
    var callback: ((PLYPresentationOutcome) -> Unit)? = null
        private set

    @Suppress("UNUSED_PARAMETER")
    fun configureNewPresentation(request: PLYPresentationRequest, origin: Boolean, callback: (PLYPresentationOutcome) -> Unit) {
        this.request = request
        this.callback = callback
    }
}
