package io.fenteno.views.presentation.models

import io.fenteno.ext.presentation.PLYPresentationDisplayMode

/** How the next presentation is shown. */
data class PLYTransition(val type: PLYPresentationDisplayMode? = null)

/** The transition with what it lacks taken from the fallback. */
fun withFallback(transition: PLYTransition, fallback: PLYTransition?) =
    transition.copy(type = transition.type ?: fallback?.type)
