package dev.norlano.histoire

/**
 * Leaves a property, or a nested object of a Kotlin `object`, out of the entry tree.
 */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.CLASS)
public annotation class Exclude
