/*
 * Factory that returns the plain Boolean serializer, so the use-common-extra-paths flag is encoded
 * as true or false.
 */
package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

object PythonUseCommonExtraPathsSerializer : () -> KSerializer<Boolean> {
    override fun invoke(): KSerializer<Boolean> = Boolean.serializer()
}
