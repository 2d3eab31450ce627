/*
 * Thrown, naming the property, when a leaf property is a val.
 */
package dev.norlano.histoire

import kotlin.reflect.KProperty

public class ImmutablePropertyException(prop: KProperty<*>) :
    RuntimeException("Property '${prop.name}' must be a var")
