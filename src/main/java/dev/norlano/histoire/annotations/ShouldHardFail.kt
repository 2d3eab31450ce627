/*
 * The tests expect a property marked with this to get FailureMode.HARD_FAIL.
 */
package dev.norlano.histoire.annotations

@Target(AnnotationTarget.PROPERTY)
public annotation class ShouldHardFail
