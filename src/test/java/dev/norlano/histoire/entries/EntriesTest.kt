/*
 * Checks the tree ObjectEntry builds: which properties become keys and under which names, the JSON
 * it serializes to, write-back through PropertyEntry, walk versus contains, and the FailureMode
 * mapping. Each fixture property below carries one case that these tests assert.
 */
@file:OptIn(ExperimentalHistoireApi::class)
@file:Suppress("UNCHECKED_CAST")

package dev.norlano.histoire.entries

import dev.norlano.histoire.Exclude
import dev.norlano.histoire.IDelegatedProperty
import dev.norlano.histoire.ImmutablePropertyException
import dev.norlano.histoire.Object
import dev.norlano.histoire.annotations.ExperimentalHistoireApi
import dev.norlano.histoire.annotations.ShouldHardFail
import dev.norlano.histoire.deserialization.FailureMode
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/**
 * Writes strings upper-cased but reads them unchanged, so the JSON shows whether this serializer
 * was used: "hi" becomes "HI".
 */
open class UpperCase : KSerializer<String> {
    override val descriptor = PrimitiveSerialDescriptor("UpperCase", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value.uppercase())
    override fun deserialize(decoder: Decoder): String = decoder.decodeString()
}

/**
 * The object form is used by shout, and the class form is used by the nullable maybe, whose null
 * is expected to stay null.
 */
object UpperCaseObject : UpperCase()

/**
 * The getter always returns "from getter" while configValue holds the stored value, so an expected
 * "config" shows that the entry read configValue.
 */
class Delegate(override var configValue: String) : IDelegatedProperty<String>, ReadWriteProperty<Any, String> {
    override fun getValue(thisRef: Any, property: KProperty<*>) = "from getter"
    override fun setValue(thisRef: Any, property: KProperty<*>, value: String) { configValue = value }
}

class Child {
    var leaf: Boolean = true
}

@SerialName("root")
class Config {
    var count: Int = 1
    @SerialName("title")
    var name: String = "a"
    var tags: List<String> = listOf("x")
    var note: String? = null
    @Object
    val child: Child = Child()
    @Serializable(with = UpperCaseObject::class)
    var shout: String = "hi"
    @Serializable(with = UpperCase::class)
    var maybe: String? = null
    /**
     * This property is private, yet it is still expected among the keys with the value 7.
     */
    private var secret: Int = 7
    var delegated: String by Delegate("config")
    @ShouldHardFail
    var strict: Int = 0
    /**
     * Both vals are left out, so neither raises ImmutablePropertyException.
     */
    @Transient
    val skipped: Int = 0
    @Exclude
    val excluded: Int = 0
}

object Settings {
    var volume: Int = 3

    object Audio {
        var muted: Boolean = false
    }

    @Exclude
    object Hidden {
        var shown: Boolean = false
    }
}

class WithVal {
    val fixed: Int = 0
}

class WithObjectVar {
    @Object
    var child: Child = Child()
}

class WithPrivateObject {
    @Object
    private val child: Child = Child()
}

class EntriesTest {
    /**
     * These are the expected top-level leaf keys of Config, and each test adds "child" or "leaf"
     * to them as needed.
     */
    private val leaves = setOf("count", "title", "tags", "note", "shout", "maybe", "secret", "delegated", "strict")

    @Test
    fun buildsTree() {
        val entry = ObjectEntry(Config())
        assertEquals(leaves + "child", entry.tree.keys)
        assertEquals("leaf", (entry.tree.getValue("child") as ObjectEntry).tree.keys.single())
        assertEquals("root", entry.name)
        assertEquals("given", ObjectEntry(Config(), "given").name)
        assertEquals("child", ObjectEntry(Child()).name)
        assertEquals(setOf("child"), ObjectEntry(WithPrivateObject()).tree.keys)

        val settings = ObjectEntry(Settings)
        assertEquals(setOf("volume", "audio"), settings.tree.keys)
        assertEquals("muted", (settings.tree.getValue("audio") as ObjectEntry).tree.keys.single())

        assertFailsWith<ImmutablePropertyException> { ObjectEntry(WithVal()) }
        // An @Object property declared as var is expected to fail with IllegalStateException.
        assertFailsWith<IllegalStateException> { ObjectEntry(WithObjectVar()) }
    }

    @Test
    fun serializesToJson() {
        // Comparing parsed JsonElements ignores the whitespace, including the line break inside
        // this string.
        val expected = """{"count":1,"title":"a","tags":["x"],"note":null,"child":{"leaf":true},"shout":"HI",
            "maybe":null,"secret":7,"delegated":"config","strict":0}"""
        assertEquals(Json.parseToJsonElement(expected), ObjectEntry(Config()).serialize(Json))
    }

    @Test
    fun getsAndSetsProperty() {
        val config = Config()
        val entry = ObjectEntry(config)
        val count = entry.tree.getValue("count") as PropertyEntry<Int>
        count.set(5)
        assertEquals(5, config.count)
        assertEquals(5, count.get())
        assertEquals("config", (entry.tree.getValue("delegated") as PropertyEntry<String>).get())
    }

    @Test
    fun walksLeavesAndLooksUpKeys() {
        val entry = ObjectEntry(Config())
        // walk goes down into child and yields only leaves, so it includes leaf but not child,
        // while contains checks only the top-level keys.
        assertEquals(leaves + "leaf", entry.walk().asSequence().map { it.name }.toSet())
        assertTrue("count" in entry)
        assertTrue("child" in entry)
        assertFalse("leaf" in entry)
        assertTrue(ObjectEntry(Child()).toString().startsWith("ObjectEntry(PropertyEntry(name=leaf, "))
    }

    @Test
    fun failureModeFollowsShouldHardFail() {
        val entry = ObjectEntry(Config())
        assertEquals(FailureMode.HARD_FAIL, (entry.tree.getValue("strict") as PropertyEntry<*>).failureMode)
        assertEquals(FailureMode.SOFT_FAIL, (entry.tree.getValue("count") as PropertyEntry<*>).failureMode)
    }
}
