/*
 * Points to a font file and loads its Typeface lazily on first use.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Typeface

class FontAsset(val fontPath: String) {
    /** Loaded from the file once, on first read. */
    val typeface: Typeface by lazy { Typeface.createFromFile(fontPath) }
}
