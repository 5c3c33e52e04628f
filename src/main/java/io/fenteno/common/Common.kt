package io.fenteno.common

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri

import io.fenteno.ext.presentation.PLYPresentationAction

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** The SDK's scope: one failing job does not end the others, such as the action queue. */
val fentenoScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

class ActionFailedException(message: String) : Exception(message)

sealed class ActionCompletion {
    object Immediate : ActionCompletion()
    class Deferred(val signal: CompletableDeferred<Unit>) : ActionCompletion()
}

/** An action whose flow ends later; whoever ends it completes [completion], which releases the queue. */
class ExecutableAction(val action: PLYPresentationAction) {
    val completion = CompletableDeferred<Unit>()
}

fun Context.isTV(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_TELEVISION

/** This URL with the pairs added as query parameters, or null when it can't be made. */
fun String.toUri(vararg parameters: Pair<String, String>): Uri? = runCatching {
    Uri.parse(this).buildUpon().apply {
        parameters.forEach { (key, value) -> appendQueryParameter(key, value) }
    }.build()
}.getOrNull()

/** Opens the PDF in a viewer; launchIntent starts it from the shown activity or, with a new task, from [context]'s app. */
@Suppress("UNUSED_PARAMETER")
fun openPDFUrl(context: Context, url: String) = ActionsOrchestrator.launchIntent(
    Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "application/pdf"), url
)
