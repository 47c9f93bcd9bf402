/*
 * Describes a text sticker's text, font, alignment, text colour and background colour, which
 * defaults to transparent; the typeface comes from the font.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

class TextStickerConfig(
    val text: String,
    val font: FontAsset,
    val align: Paint.Align = Paint.Align.LEFT,
    val color: Int = Color.WHITE,
    val backgroundColor: Int = Color.TRANSPARENT
) {
    val typeface: Typeface
        get() = font.typeface
}
