/*
 * Declares the settings keys for Python support. Extra paths and the flag for common extra paths
 * are stored per project, while interpreters and the conda, poetry and pipenv executable paths are
 * stored per host. Each schema is built lazily, on first access. getPythonToolSettingsKey maps a
 * tool's key string back to one of the three executable keys.
 */
package fleet.python.common

import fleet.api.Os
import fleet.common.settings.SettingsKey
import fleet.common.settings.SettingsLocation
import fleet.schema.common.Schema
import fleet.schema.common.SchemaValueDataKindMetaKey
import fleet.schema.common.ValueSchema
import fleet.schema.common.schemaForType
import fleet.schema.protocol.AbsoluteExistingFilePathKind
import fleet.schema.protocol.RelativeExistingDirectoryPathKind
import fleet.util.openmap.OpenMap

/**
 * Project-level list of extra paths, empty by default and without contexts. Its schema marks each
 * entry as a relative path to an existing directory.
 */
val pythonExtraPathsSettingsKey: SettingsKey<List<String>> = SettingsKey<List<String>>(
  key = "python.extraPaths",
  serializer = PythonExtraPathsSerializer,
  defaultValue = emptyList(),
  supportContexts = false,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.PROJECT),
  schema = lazy {
    schemaForType(
      defaultValue = emptyList<String>(),
      customMetaData = OpenMap {
        set(SchemaValueDataKindMetaKey, RelativeExistingDirectoryPathKind)
      },
    )
  },
)

/**
 * Project-level flag for the common extra paths, true by default.
 */
val pythonUseCommonExtraPathsSettingsKey: SettingsKey<Boolean> = SettingsKey<Boolean>(
  key = "python.useCommonExtraPaths",
  serializer = PythonUseCommonExtraPathsSerializer,
  defaultValue = true,
  supportContexts = false,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.PROJECT),
  schema = lazy {
    schemaForType(
      defaultValue = true
    )
  },
)

/**
 * Host-level list of interpreters. Unlike the other keys it does not pass supportContexts, so the
 * SettingsKey default applies.
 */
val pythonInterpretersSettingKey: SettingsKey<List<PythonInterpreter>> = SettingsKey<List<PythonInterpreter>>(
  key = "python.interpreters",
  serializer = PythonInterpretersSerializer,
  defaultValue = emptyList(),
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy<Schema> {
    schemaForType(
      defaultValue = emptyList<PythonInterpreter>(),
    )
  },
)

/**
 * Host-level path to the conda executable, an empty string by default. Its schema marks the value
 * as an absolute path to an existing file.
 */
val condaSettingsKey: SettingsKey<String> = SettingsKey(
  key = "conda.executable",
  serializer = CondaExecutableSerializer,
  defaultValue = "",
  supportContexts = false,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy {
    ValueSchema(String::class, AbsoluteExistingFilePathKind)
  }
)

/**
 * Same shape as the conda key, for the poetry executable.
 */
val poetrySettingsKey: SettingsKey<String> = SettingsKey(
  key = "poetry.executable",
  serializer = PoetryExecutableSerializer,
  defaultValue = "",
  supportContexts = false,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy {
    ValueSchema(String::class, AbsoluteExistingFilePathKind)
  }
)

/**
 * Same shape as the conda key, for the pipenv executable.
 */
val pipenvSettingsKey: SettingsKey<String> = SettingsKey(
  key = "pipenv.executable",
  serializer = PipenvExecutableSerializer,
  defaultValue = "",
  supportContexts = false,
  operatingSystems = setOf(Os.Linux, Os.Windows, Os.Macos),
  locations = setOf(SettingsLocation.HOST),
  schema = lazy {
    ValueSchema(String::class, AbsoluteExistingFilePathKind)
  }
)

// Resolves the settings key of a python tool (conda, poetry, pipenv) by its key string.
fun getPythonToolSettingsKey(toolKey: String): SettingsKey<String> {
  // Matches against each key's own key string, so "poetry.executable" yields poetrySettingsKey.
  // Any other string, even another Python key such as "python.extraPaths", throws
  // IllegalStateException through error.
  return when(toolKey) {
    condaSettingsKey.key -> condaSettingsKey
    poetrySettingsKey.key -> poetrySettingsKey
    pipenvSettingsKey.key -> pipenvSettingsKey
    else -> error("Unexpected python tool key $toolKey")
  }
}
