/*
 * A piece of text in a row layout, with its frame and font.
 */
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

class TextDesignElement(val text: String, val frame: MultiRect, val font: FontAsset)
