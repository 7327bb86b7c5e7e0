/*
 * Factory that returns a list serializer of strings, so extra paths are encoded as an ordered list
 * of plain text entries.
 */
package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer

object PythonExtraPathsSerializer : () -> KSerializer<List<String>> {
    override fun invoke(): KSerializer<List<String>> = ListSerializer(String.serializer())
}
