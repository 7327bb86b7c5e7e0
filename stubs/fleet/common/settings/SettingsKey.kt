// Stand-in for the host's settings: a key, and the host's read of its value from a settings JSON object.
package fleet.common.settings

import fleet.api.Os
import fleet.schema.common.Schema
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

enum class SettingsLocation { PROJECT, HOST }

class SettingsKey<T>(
  val key: String,
  val defaultValue: T,
  val supportContexts: Boolean = true,
  val operatingSystems: Set<Os>,
  val locations: Set<SettingsLocation>,
  val schema: Lazy<Schema>,
  val serializer: () -> KSerializer<T>,
)

// The value under the key, read through the key's serializer, else its default.
fun <T> SettingsKey<T>.read(settings: JsonObject): T =
  settings[key]?.let { Json.decodeFromJsonElement(serializer(), it) } ?: defaultValue
