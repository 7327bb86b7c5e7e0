// Stand-in for the host's run protocol.
package fleet.protocol.run

import kotlinx.serialization.Serializable

@Serializable
data class RunTask(val name: String)
