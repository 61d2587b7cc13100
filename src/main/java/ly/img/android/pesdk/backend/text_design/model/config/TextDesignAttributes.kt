/*
 * The font, alignment and text colour that a design gives a row.
 */
package ly.img.android.pesdk.backend.text_design.model.config

import android.graphics.Paint
import ly.img.android.pesdk.backend.model.config.FontAsset

class TextDesignAttributes(val font: FontAsset, val alignment: Paint.Align, val textColor: Int)
