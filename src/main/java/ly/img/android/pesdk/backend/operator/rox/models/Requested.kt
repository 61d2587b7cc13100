package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

// What one frame asks of a layer: a preview maps image to screen over the stage, an export is the image rect itself.
class Requested(val transformation: Transformation, val region: MultiRect, val isPreviewMode: Boolean)
