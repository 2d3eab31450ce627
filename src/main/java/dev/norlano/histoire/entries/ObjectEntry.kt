/*
 * Reflects over a configuration instance and builds a tree of config entries keyed by name.
 * Mutable properties become property entries. Properties annotated with the HistoireObject
 * annotation become child ObjectEntry instances, and so do nested objects when the instance is a
 * singleton object, so the tree recurses. Serialization writes every child into one JSON object,
 * and walk flattens the tree to its leaves.
 */
package dev.norlano.histoire.entries

import dev.norlano.histoire.Exclude
import dev.norlano.histoire.ImmutablePropertyException
import dev.norlano.histoire.Object as HistoireObject
import dev.norlano.histoire.annotations.ExperimentalHistoireApi
import java.util.Locale
import kotlin.reflect.KMutableProperty
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible
import kotlinx.serialization.SerialName
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

@ExperimentalHistoireApi
public class ObjectEntry(
    instance: Any,
    name: String? = null,
) : ConfigEntry {
    /**
     * associateBy keeps the last entry for a repeated name, so children sharing a name leave only
     * one in the tree.
     */
    public val tree: Map<String, ConfigEntry> = buildTree(instance).associateBy { it.name }

    // Extra fields with no matching entry; they are written back out as-is when serializing.
    public var unrecognized: Map<String, JsonElement> = emptyMap()
        internal set

    /**
     * Fallback order is the explicit argument, then the class SerialName, then the simple name
     * with its first letter lowercased, e.g. ServerConfig becomes "serverConfig".
     */
    override val name: String = name
      ?: instance::class.annotations.filterIsInstance<SerialName>().firstOrNull()?.value
      ?: instance::class.simpleName?.replaceFirstChar { it.lowercase(Locale.ROOT) }
      ?: "<unknown>"

    override fun serialize(json: Json): JsonObject = buildJsonObject {
        tree.forEach { (k, v) -> put(k, v.serialize(json)) }
        // Extras are put last, so an unrecognized key equal to a tree key overwrites that child's
        // value.
        unrecognized.forEach { (k, v) -> put(k, v) }
    }

    public operator fun contains(key: String): Boolean = key in tree

    override fun toString(): String = "ObjectEntry(${tree.values.joinToString(", ")})"

    private fun buildTree(instance: Any): List<ConfigEntry> {
        val entries = mutableListOf<ConfigEntry>()
        for(prop in instance::class.memberProperties) {
            // don't process this property at all
            if(prop.annotations.any { it is Transient }) continue
            if(prop.annotations.any { it is Exclude }) continue

            // @Object properties hold a nested object, which becomes its own child entry
            if(prop.annotations.any { it is HistoireObject }) {
                // A failed check throws IllegalStateException.
                check(prop !is KMutableProperty<*>) { "@Object annotated property cannot be mutable" }
                prop.isAccessible = true
                // The getter is called with its instance parameter bound; a null result throws at
                // the non-null assertion.
                val o = prop.getter.callBy(buildMap {
                    prop.getter.instanceParameter?.let { set(it, instance) }
                })!!

                entries.add(ObjectEntry(
                    instance = o,
                    name = prop.serialName,
                ))
                continue
            }

            // Every remaining property must be mutable.
            when(prop) {
                is KMutableProperty<*> -> entries.add(PropertyEntry(prop, instance))
                else -> throw ImmutablePropertyException(prop)
            }
        }
        // objectInstance is non-null only for object declarations; mapNotNull drops nested classes
        // that are not objects.
        if(instance::class.objectInstance != null) {
            // An object may contain multiple nested objects; each one becomes its own child entry
            entries.addAll(instance::class.nestedClasses
                .filterNot { it.annotations.any { an -> an is Exclude } }
                .mapNotNull { it.objectInstance }
                .map { ObjectEntry(it) }
            )
        }
        return entries.toList()
    }

    /**
     * Child ObjectEntry nodes are never yielded themselves, only their leaves, depth-first in tree
     * order.
     */
    public fun walk(): Iterator<ConfigEntry> = sequence {
        tree.values.forEach { value ->
            when (value) {
                is ObjectEntry -> yieldAll(value.walk())
                else -> yield(value)
            }
        }
    }.iterator()
}
