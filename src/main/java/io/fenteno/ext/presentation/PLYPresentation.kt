package io.fenteno.ext.presentation

import io.fenteno.models.PLYError
import io.fenteno.models.PLYFlow
import io.fenteno.models.PLYPlan
import io.fenteno.models.presentation.PLYPresentationRequest
import io.fenteno.views.presentation.models.PLYTransition

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

enum class PLYPurchaseResult { PURCHASED, RESTORED }

data class PLYPresentationOutcome(
    val presentation: PLYPresentationBase.Loaded? = null,
    val result: PLYPurchaseResult? = null,
    val plan: PLYPlan? = null,
    val error: PLYError? = null,
)

sealed class PLYPresentationState {
    data object Displayed : PLYPresentationState()
    data class Error(val error: PLYError) : PLYPresentationState()
    data class Dismissed(val outcome: PLYPresentationOutcome) : PLYPresentationState()
}

enum class PLYPresentationType {
    NORMAL,
    FALLBACK,
    /** The placement shows nothing: there is no screen to embed. */
    DEACTIVATED,
}

/** How a presentation is laid out. */
enum class PLYPresentationDisplayMode(val value: String) {
    FULL_SCREEN("full_screen"),
    MODAL("modal"),
    DRAWER("drawer"),
}

sealed class PLYPresentationBase {
    data class Loaded(
        val placementId: String? = null,
        val screenId: String? = null,
        val contentId: String? = null,
        val requestId: String? = null,
        val type: PLYPresentationType = PLYPresentationType.NORMAL,
        val displayCloseButton: Boolean = true,
        val displayBackButton: Boolean = false,
        val backgroundColor: String? = null,
        val userBackgroundColor: Long? = null,
        val userProgressColor: Long? = null,
        val flow: PLYFlow? = null,
        val displayMode: PLYTransition? = null,
        val request: PLYPresentationRequest? = null,
        val onPresented: ((Loaded?, PLYError?) -> Unit)? = null,
        val onDismissed: ((PLYPresentationOutcome) -> Unit)? = null,
        val onCloseRequested: (() -> Unit)? = null,
    ) : PLYPresentationBase() {
        private val mutableState = MutableStateFlow<PLYPresentationState?>(null)
        val state: StateFlow<PLYPresentationState?> = mutableState.asStateFlow()

        fun emitState(state: PLYPresentationState) {
            mutableState.value = state
        }
    }
}
