package fleet.python.common

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer

object PythonCommonSettingsSpecialInlinedSettingsKeyDefaultClosure17 : () -> KSerializer<String> {
    override fun invoke(): KSerializer<String> = String.serializer()
}
