package ly.img.android.pesdk.backend.model.state

import android.graphics.Matrix
import android.graphics.Rect
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class EditorShowState(stateHandler: StateHandler) : StateObservable(stateHandler) {
    // The photo in image space, set by the editor.
    val imageRect = Rect()
    // The part of the view that shows the photo, in screen space.
    val stage = Rect()
    // Image space to screen space.
    val transformation = Transformation()

    /**
     * Copies the values into the shared matrix, so its holders see the change, then tells
     * listeners.
     */
    fun setTransformation(matrix: Matrix) {
        transformation.set(matrix)
        dispatchEvent("EditorShowState.TRANSFORMATION")
    }

    /**
     * The stage mapped back to image space and clipped to the image, then mapped by t; empty when
     * they do not overlap.
     */
    fun getVisibleImageRegion(t: Transformation, out: MultiRect): MultiRect {
        out.set(stage)
        val screenToImage = transformation.obtainInverted()
        screenToImage.mapRect(out)
        // The inverse comes from the pool, so it goes back right after use.
        screenToImage.recycle()
        if (!out.intersect(imageRect.left.toFloat(), imageRect.top.toFloat(), imageRect.right.toFloat(), imageRect.bottom.toFloat())) {
            out.setEmpty()
        }
        t.mapRect(out)
        return out
    }
}
