/*
 * Adds a framework name to a string map, replacing any earlier value.
 */
package fleet.python.protocol

enum class PythonToolchainFramework { NORMAL }

fun Map<String, String>.withPythonToolchainFramework(framework: PythonToolchainFramework): Map<String, String> =
  this + ("python.framework" to framework.name)
