package fleet.python.common

import fleet.schema.common.ValueSchema

internal object PythonCommonSettingsPythonUseCommonExtraPathsSettingsKeyClosure : () -> ValueSchema<Boolean> {
    override fun invoke(): ValueSchema<Boolean> = ValueSchema(Boolean::class) {}
}
