/*
 * Holds the horizontal flip flag and fires its event only on a real change. Also maps the editor's
 * image rect through a given transformation into a pooled rect that the caller recycles.
 */
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

class TransformSettings(stateHandler: StateHandler) : StateObservable(stateHandler) {
    var isHorizontalFlipped = false
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent("TransformSettings.HORIZONTAL_FLIP")
            }
        }

    // There is no crop in this module, so the fit rect is the whole image.
    fun obtainFitRect(t: Transformation): MultiRect = MultiRect.obtain().apply {
        set(getSettingsModel(EditorShowState::class.java).imageRect)
        // mapRect leaves the bounding box of the mapped corners, so a rotation widens the result.
        t.mapRect(this)
    }
}
