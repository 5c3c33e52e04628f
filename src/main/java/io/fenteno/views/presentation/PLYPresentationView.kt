package io.fenteno.views.presentation

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import io.fenteno.common.ActionsOrchestrator
import io.fenteno.common.fentenoScope
import io.fenteno.ext.presentation.PLYPresentationAction
import io.fenteno.ext.presentation.PLYPresentationDisplayMode
import io.fenteno.models.presentation.PLYPresentationRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Shows a presentation described by the "request" and "displayMode" in [args]. */
class PLYPresentationView(context: Context, args: Bundle) : FrameLayout(context) {
    @Suppress("DEPRECATION")
    val request = args.getSerializable("request") as PLYPresentationRequest
    private val displayMode = PLYPresentationDisplayMode.valueOf(args.getString("displayMode") ?: "FULL_SCREEN")

    /** Where the content renderer, not part of this SDK, draws the screen: a stand-in area. */
    private val content = TextView(context)
    private val progress = ProgressBar(context)

    init {
        request.backgroundColor?.let { setBackgroundColor(Color.parseColor(it)) }
        request.progressColor?.let { progress.indeterminateTintList = ColorStateList.valueOf(Color.parseColor(it)) }
        val (height, gravity) = when (displayMode) {
            PLYPresentationDisplayMode.FULL_SCREEN -> LayoutParams.MATCH_PARENT to Gravity.FILL
            PLYPresentationDisplayMode.MODAL -> LayoutParams.WRAP_CONTENT to Gravity.CENTER
            PLYPresentationDisplayMode.DRAWER -> LayoutParams.WRAP_CONTENT to Gravity.BOTTOM
        }
        addView(content, LayoutParams(LayoutParams.MATCH_PARENT, height, gravity))
        progress.visibility = GONE
        addView(progress, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        if (request.displayCloseButton) addButton("Close", Gravity.TOP or Gravity.END) { close() }
        if (request.displayBackButton) addButton("Back", Gravity.TOP or Gravity.START) {
            @Suppress("DEPRECATION")
            (context as? Activity)?.onBackPressed()
        }
    }

    private fun addButton(text: String, gravity: Int, onClick: () -> Unit) =
        addView(Button(context).apply {
            this.text = text
            setOnClickListener { onClick() }
        }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity))

    private fun close() {
        fentenoScope.launch(Dispatchers.Main.immediate) {
            runCatching { ActionsOrchestrator.enqueue(PLYPresentationAction.Close, PresentationProperties(request)) }
                .onSuccess {
                    val onCloseRequested = request.onCloseRequested
                    if (onCloseRequested != null) onCloseRequested() else PLYPresentationViewController.close()
                }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        PLYPresentationViewController.current = this
        load()
    }

    override fun onDetachedFromWindow() {
        if (PLYPresentationViewController.current === this) PLYPresentationViewController.current = null
        super.onDetachedFromWindow()
    }

    /** Shows the screen (again) and tells the request it is loaded. */
    fun load() {
        content.text = request.presentationId ?: request.placementId
        showProgress(false)
        request.onLoaded?.invoke(true)
    }

    fun showProgress(show: Boolean) {
        progress.visibility = if (show) VISIBLE else GONE
    }
}
