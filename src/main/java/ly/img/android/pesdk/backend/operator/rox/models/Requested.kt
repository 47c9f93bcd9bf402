package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation

/**
 * A frame that the renderer asks a layer for: the region it covers, in destination pixels, and
 * the transformation from image to destination.
 */
class Requested(val region: MultiRect, val transformation: Transformation, val isPreviewMode: Boolean)
