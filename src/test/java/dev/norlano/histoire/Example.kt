/*
 * Builds an entry tree for ChatSettings, prints it as JSON, then changes maxLength through its
 * entry and prints the tree again.
 */
package dev.norlano.histoire

import dev.norlano.histoire.annotations.ExperimentalHistoireApi
import dev.norlano.histoire.entries.ObjectEntry
import dev.norlano.histoire.entries.PropertyEntry
import kotlinx.serialization.SerialName
import kotlinx.serialization.json.Json

class ChatSettings {
    var enabled: Boolean = true
    @SerialName("max_length")
    var maxLength: Int = 256
    @Object
    val colors: Colors = Colors()
}

class Colors {
    var name: String = "gold"
}

@OptIn(ExperimentalHistoireApi::class)
fun main() {
    val settings = ChatSettings()
    val entry = ObjectEntry(settings)
    println(entry.serialize(Json))

    @Suppress("UNCHECKED_CAST")
    (entry.tree.getValue("max_length") as PropertyEntry<Int>).set(512)
    println(entry.serialize(Json))
}
