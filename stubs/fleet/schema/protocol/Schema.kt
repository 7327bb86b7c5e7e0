// Stand-in for the host's schema annotations and data kinds.
package fleet.schema.protocol

import kotlin.reflect.KClass

object Schema {
  annotation class DataKind(val kind: KClass<*>)
}

data object AbsoluteExistingFilePathKind

data object RelativeExistingDirectoryPathKind
