/*
 * Callers must opt in with @OptIn before using any class carrying this marker.
 */
package dev.norlano.histoire.annotations

@RequiresOptIn(message = "This histoire API is experimental and may change.")
@Retention(AnnotationRetention.BINARY)
@Target(AnnotationTarget.CLASS)
public annotation class ExperimentalHistoireApi
