/*
 * Factory that returns a Boolean value schema whose configuration block is empty, so no
 * constraints are added.
 */
package fleet.python.common

import fleet.schema.common.ValueSchema

internal object PythonUseCommonExtraPathsSchema : () -> ValueSchema<Boolean> {
    override fun invoke(): ValueSchema<Boolean> = ValueSchema(Boolean::class) {}
}
