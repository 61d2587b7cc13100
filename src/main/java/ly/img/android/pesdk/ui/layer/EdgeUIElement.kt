package ly.img.android.pesdk.ui.layer

// A handle of the edit frame, at a position in world (image) space.
open class UIElement(val id: Int) {
    var worldX = 0f
    /**
     * Set each time the bounding box places its handles.
     */
    var worldY = 0f
}

// A corner handle that scales and rotates the frame around its centre.
class EdgeUIElement(id: Int) : UIElement(id)
