/*
 * Factory that returns the plain String serializer, so a conda executable value is encoded as
 * text.
 */
package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

object CondaExecutableSerializer : () -> KSerializer<String> {
    override fun invoke(): KSerializer<String> = String.serializer()
}
