// Stand-in for the host's utilities: ids.
package fleet.util

import kotlinx.serialization.Serializable

@Serializable
@JvmInline
value class UID(val id: String)
