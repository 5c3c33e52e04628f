package io.fenteno.models.presentation

import io.fenteno.ext.presentation.PLYPresentationBase
import io.fenteno.models.PLYFlow

import java.io.Serializable

enum class PresentationDisplayMethod {
    /** The app holds the view. */
    FETCH_CONTROLLER,
    /** The SDK shows it in PLYFlowActivity. */
    FETCH_DISPLAY,
}

data class PLYPresentationRequest(
    val placementId: String? = null,
    val presentationId: String? = null,
    val requestId: String? = null,
    val productId: String? = null,
    val planId: String? = null,
    val contentId: String? = null,
    val displayCloseButton: Boolean = true,
    val displayBackButton: Boolean = false,
    val onLoaded: ((Boolean) -> Unit)? = null,
    val onCloseRequested: (() -> Unit)? = null,
    val backgroundColor: String? = null,
    val progressColor: String? = null,
    val flowId: String? = null,
    val flow: PLYFlow? = null,
    val displayMethod: PresentationDisplayMethod? = null,
    val displayModeOverride: String? = null,
    val queryOptions: Map<String, String> = emptyMap(),
    val previousPresentation: String? = null,
    val isConditionalFlowAction: Boolean = false,
    val flowActionId: String? = null,
) : Serializable {
    var cachedPresentationId: String? = null

    /** The app's view of this presentation. */
    fun toPublic() = PLYPresentationBase.Loaded(
        placementId = placementId,
        screenId = presentationId,
        contentId = contentId,
        requestId = requestId,
        displayCloseButton = displayCloseButton,
        displayBackButton = displayBackButton,
        flow = flow,
        request = this,
    )
}
