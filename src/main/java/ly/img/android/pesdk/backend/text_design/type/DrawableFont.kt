/*
 * Resolves a font asset's family name to a normal-style system Typeface.
 */
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Typeface
import ly.img.android.pesdk.backend.model.config.FontAsset

class DrawableFont(fontAsset: FontAsset) {
    val font: Typeface = Typeface.create(fontAsset.fontFamily, Typeface.NORMAL)
}
