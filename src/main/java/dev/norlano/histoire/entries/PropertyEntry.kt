/*
 * Binds one mutable property of a given object to a JSON value. It reads the value through the
 * property's delegate or its reflective getter, and writes it back through the setter. The
 * serializer comes from the property's @Serializable(with = ...) annotation, or else from its
 * return type. The delegate and the getter and setter parameters are looked up lazily and then
 * cached for the life of the entry.
 */
package dev.norlano.histoire.entries

import dev.norlano.histoire.IDelegatedProperty
import dev.norlano.histoire.annotations.ExperimentalHistoireApi
import dev.norlano.histoire.annotations.ShouldHardFail
import dev.norlano.histoire.deserialization.FailureMode
import kotlin.reflect.KMutableProperty
import kotlin.reflect.KMutableProperty0
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KParameter
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.instanceParameter
import kotlin.reflect.full.primaryConstructor
import kotlin.reflect.full.valueParameters
import kotlin.reflect.jvm.isAccessible
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.serializer

/**
 * A property in a config class.
 *
 * This deserializes and serializes the corresponding property when needed,
 * expecting the property to be a `var` rather than a `val` to this end.
 */
@ExperimentalHistoireApi
class PropertyEntry<T>(val prop: KMutableProperty<T>, val serializer: KSerializer<T>, private val instance: Any) :
  ConfigEntry {

  init {
    // Needed before any callBy on the getter or setter, so that private properties can be read and
    // written without an access exception.
    prop.isAccessible = true
  }

  override val name: String = prop.serialName

  /**
   * Only the presence of ShouldHardFail matters; every property without it soft-fails.
   */
  internal val failureMode: FailureMode = if(prop.findAnnotation<ShouldHardFail>() != null) FailureMode.HARD_FAIL else FailureMode.SOFT_FAIL

  constructor(prop: KMutableProperty<T>, instance: Any) : this(prop, prop.getSerializer(), instance)

  fun get(): T = when(val d = delegate) {
    null -> {
      val args = mutableMapOf<KParameter, Any?>()
      // Top-level and bound properties have no instance parameter, so the map stays empty and the
      // getter is called with no arguments.
      getterInstanceParam?.run { args[this] = instance }
      prop.getter.callBy(args)
    }

    // delegated properties provide their config value directly
    else -> d.configValue
  }

  fun set(value: T) {
    val args = mutableMapOf<KParameter, Any?>()
    setterInstanceParam?.let { args[it] = instance }
    // The setter's first value parameter takes the new value, after the instance parameter if
    // there is one.
    args[setterValueParam] = value
    prop.setter.callBy(args)
  }

  /**
   * Goes through get(), so a delegated property encodes its configValue.
   */
  override fun serialize(json: Json): JsonElement = json.encodeToJsonElement(serializer, get())

  override fun toString(): String {
    return "PropertyEntry(name=$name, serializer=$serializer)"
  }

  /**
   * Resolves to null when the property has no delegate or its delegate is not an
   * IDelegatedProperty; get() then falls back to the reflective getter.
   */
  private val delegate: IDelegatedProperty<T>? by lazy {
    when(prop) {
      is KMutableProperty0<T> -> prop.getDelegate()
      is KMutableProperty1<*, T> -> (prop as KMutableProperty1<Any, T>).getDelegate(instance)
      // surely this will never be the case, but otherwise the type-checker will complain
      else -> null
    } as? IDelegatedProperty<T>
  }

  private val getterInstanceParam: KParameter? by lazy { prop.getter.instanceParameter }
  private val setterInstanceParam: KParameter? by lazy { prop.setter.instanceParameter }
  private val setterValueParam: KParameter by lazy { prop.setter.valueParameters.first() }

  companion object {
    @Suppress("UNCHECKED_CAST")
    private fun <T> KSerializer<*>.cast(): KSerializer<T> = this as KSerializer<T>

    private fun <T> KMutableProperty<T>.getSerializer(): KSerializer<T> {
      val serializableWith = findAnnotation<Serializable>()?.with ?: return serializer(returnType).cast()
      // An object serializer is used as is; otherwise the primary constructor is called with no
      // arguments, which throws if there is no such constructor.
      val instance: KSerializer<T> = (serializableWith.objectInstance ?: serializableWith.primaryConstructor!!.call()).cast()
      // For example, an Int? property whose custom serializer deserializes a plain Int gets that
      // serializer wrapped in .nullable, so null values can be encoded and decoded.
      if(returnType.isMarkedNullable && !instance::deserialize.returnType.isMarkedNullable) {
        return instance.cast<Any>().nullable.cast()
      }
      return instance
    }
  }
}
