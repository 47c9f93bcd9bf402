package ly.img.android.pesdk.ui.activity

import kotlin.properties.ReadOnlyProperty
import ly.img.android.pesdk.backend.layer.base.GlLayerBase

/**
 * Reads the state [T] from the layer's state handler.
 */
inline fun <reified T : Any> stateHandlerResolve(): ReadOnlyProperty<GlLayerBase, T> =
    ReadOnlyProperty { layer, _ -> layer.stateHandler[T::class.java] }
