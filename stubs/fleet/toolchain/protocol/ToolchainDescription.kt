// Stand-in for the host's toolchain protocol.
package fleet.toolchain.protocol

import fleet.api.FileAddress

data class ToolchainDescription(val executable: FileAddress, val name: String, val properties: Map<String, String>) {
  companion object {
    val emptyProperties: Map<String, String> = emptyMap()
  }
}

fun Map<String, String>.withGroup(group: String?): Map<String, String> = if (group == null) this else this + ("group" to group)
