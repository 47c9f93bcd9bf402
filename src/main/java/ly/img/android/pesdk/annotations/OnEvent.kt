package ly.img.android.pesdk.annotations

/**
 * Marks a public method that [ly.img.android.pesdk.backend.model.state.manager.StateHandler]
 * calls, with the state as argument, when one of these events is dispatched.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String)
