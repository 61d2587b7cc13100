/*
 * Base for editor layers built on one StateHandler and the EditorShowState it shares with the
 * handler's other layers. Attaching to the UI registers the layer's event bindings, and detaching
 * drops them. By default, a change of the world transformation asks for a new frame.
 */
package ly.img.android.pesdk.backend.layer.base

import android.content.res.Resources
import android.graphics.Canvas
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested

abstract class GlLayer(val stateHandler: StateHandler) {
    val showState: EditorShowState = stateHandler.getStateModel(EditorShowState::class.java)
    val resources: Resources = stateHandler.context.resources
    val uiDensity = resources.displayMetrics.density
    /**
     * Returns the show state's own live matrix, not a copy, so changing it changes the shared
     * state.
     */
    val imageToScreenUITransformation: Transformation
        get() = showState.transformation
    private var willDrawUi = false

    open fun onActivated() {}

    open fun onDeactivated() {}

    open fun onRebound() {}

    open fun onDrawUI(canvas: Canvas) {}

    open fun onWorldTransformationChanged(showState: EditorShowState) = render()

    /**
     * For a layer class without a generated accessor this does nothing.
     */
    open fun onAttachedToUI(stateHandler: StateHandler) = stateHandler.registerBindings(this)

    open fun onDetachedFromUI(stateHandler: StateHandler) = stateHandler.unregisterBindings(this)

    open fun isRelativeToCrop() = true

    abstract fun onDrawLayer(requested: Requested)

    // Asks the editor for a new frame.
    fun render() = showState.dispatchEvent("EditorShowState.REQUEST_RENDER")

    fun willDrawUi() = willDrawUi

    fun setWillDrawUi(willDrawUi: Boolean) {
        this.willDrawUi = willDrawUi
    }
}
