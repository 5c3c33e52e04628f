package io.fenteno.views.presentation

import io.fenteno.models.presentation.PLYPresentationRequest

/** What an action knows of the presentation that raised it. */
data class PresentationProperties(val presentation: PLYPresentationRequest)
