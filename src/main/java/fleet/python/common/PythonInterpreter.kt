/*
 * Serializable record of one Python interpreter in which only path is required, and the schema
 * tags it as an absolute path to an existing file. Name and group default to null, and framework
 * defaults to NORMAL when it is absent from the input.
 */
package fleet.python.common

import fleet.python.protocol.PythonToolchainFramework
import fleet.schema.protocol.AbsoluteExistingFilePathKind
import fleet.schema.protocol.Schema

import kotlinx.serialization.Serializable

@Serializable
data class PythonInterpreter(
  @Schema.DataKind(AbsoluteExistingFilePathKind::class)
  val path: String,
  val name: String? = null,
  val group: String? = null,
  val framework: PythonToolchainFramework = PythonToolchainFramework.NORMAL,
)
