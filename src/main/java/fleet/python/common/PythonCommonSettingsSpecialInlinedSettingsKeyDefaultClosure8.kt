package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

object PythonCommonSettingsSpecialInlinedSettingsKeyDefaultClosure8 : () -> KSerializer<List<PythonInterpreter>> {
    override fun invoke(): KSerializer<List<PythonInterpreter>> = ListSerializer(PythonInterpreter.serializer())
}
