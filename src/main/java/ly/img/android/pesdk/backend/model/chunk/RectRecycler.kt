/*
 * A shared pool of android Rect objects, handed out empty.
 */
package ly.img.android.pesdk.backend.model.chunk

import android.graphics.Rect

object RectRecycler : RecyclerPool<Rect>(::Rect, { it.setEmpty() })
