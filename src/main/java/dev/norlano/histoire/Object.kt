package dev.norlano.histoire

/**
 * Marks a `val` holding a nested config object, which becomes a child entry named after the property.
 */
@Target(AnnotationTarget.PROPERTY)
public annotation class Object
