/*
 * Settings of one text design sticker. Each property built by firing dispatches
 * "TextDesignLayerSettings.<EVENT>" after every assignment. Position, rotation and size change
 * only together through setPosition, which fires POSITION once, and flipping fires POSITION too.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import kotlin.properties.Delegates

class TextDesignLayerSettings @JvmOverloads constructor(
        stateHandler: StateHandler,
        stickerConfig: TextDesign,
        private var stickerConstraintWidth: Boolean = false
) : StateObservable(stateHandler) {

    /**
     * Delegates.observable runs after every set, so assigning an equal value still fires the
     * event.
     */
    private fun <T> firing(initial: T, event: String) =
            Delegates.observable(initial) { _, _, _ -> dispatchEvent("TextDesignLayerSettings.$event") }

    var stickerConfig by firing(stickerConfig, "CONFIG")
    var text by firing("", "TEXT")
    var seed by firing(0L, "SEED")
    var color by firing(Color.WHITE, "COLOR")
    var isInverted by firing(false, "INVERT")
    var colorMatrix by firing<ColorMatrix?>(null, "COLOR_FILTER")
    var isInEditMode by firing(false, "EDIT_MODE")
    // A multiple of the sticker's radius.
    var padding by firing(0f, "PADDING")

    // Relative to the image: x / width, y / height, size / shorter side; rotation in degrees.
    var stickerX = 0.5f
        private set
    var stickerY = 0.5f
        private set
    var stickerRotation = 0f
        private set
    /**
     * Its public setter fires no event, unlike setPosition.
     */
    var stickerSize = 0.75f
    private var hasPosition = false

    var isHorizontalFlipped = false
        private set

    var serializeAspect = -1f

    /**
     * With padding 0.2 and size 0.75 this reads 0.15. Writing 0.15 at size 0.75 stores 0.2, and a
     * size of 0 divides by zero.
     */
    var paddingRelativeToImageSmallerSide: Float
        get() = padding * stickerSize
        set(value) {
            padding = value / stickerSize
        }

    fun setPosition(x: Float, y: Float, rotation: Float, size: Float) {
        stickerX = x
        stickerY = y
        stickerRotation = rotation
        stickerSize = size
        hasPosition = true
        dispatchEvent("TextDesignLayerSettings.POSITION")
    }

    /**
     * Stays false until the first setPosition call.
     */
    fun hasInitialPosition() = hasPosition

    fun flipHorizontal() {
        isHorizontalFlipped = !isHorizontalFlipped
        dispatchEvent("TextDesignLayerSettings.POSITION")
    }

    // The given size is the design's width for the first texture only, as each render asks again.
    fun hasStickerConstraintWidth(): Boolean = stickerConstraintWidth.also { stickerConstraintWidth = false }
}
