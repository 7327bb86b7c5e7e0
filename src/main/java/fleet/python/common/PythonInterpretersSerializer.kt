/*
 * Factory that returns a list serializer built from the generated PythonInterpreter serializer, so
 * each interpreter in the list is encoded in order.
 */
package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object PythonInterpretersSerializer : () -> KSerializer<List<PythonInterpreter>> {
    override fun invoke(): KSerializer<List<PythonInterpreter>> = ListSerializer(PythonInterpreter.serializer())
}
