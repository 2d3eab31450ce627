/*
 * Common shape of the config tree's nodes: each has a name and turns itself into a JsonElement
 * with the Json it is given, and serialName picks a property's key from @SerialName.
 */
package dev.norlano.histoire.entries

import kotlin.reflect.KProperty
import kotlin.reflect.full.findAnnotation
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

public interface ConfigEntry {
    public val name: String

    public fun serialize(json: Json): JsonElement
}

/**
 * The property's `@SerialName`, else its name.
 */
internal val KProperty<*>.serialName: String
    get() = findAnnotation<SerialName>()?.value ?: name
