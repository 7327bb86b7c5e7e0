// Stand-in for the host's settings schemas.
package fleet.schema.common

import fleet.util.openmap.OpenMap
import kotlin.reflect.KClass

interface Schema

object SchemaValueDataKindMetaKey

class ValueSchema<T : Any>(val type: KClass<T>, val dataKind: Any? = null, init: OpenMap.() -> Unit = {}) : Schema {
  val metaData: OpenMap = OpenMap(init)

  override fun toString(): String = "ValueSchema(${type.simpleName}, dataKind=$dataKind, $metaData)"
}

inline fun <reified T : Any> schemaForType(defaultValue: T, customMetaData: OpenMap = OpenMap()): Schema =
  ValueSchema(T::class, customMetaData[SchemaValueDataKindMetaKey])
