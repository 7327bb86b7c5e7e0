/*
 * Holds the four attribute ids and, as the entity factory, builds one PythonServiceGeneratedImpl
 * per entity id, each sharing this schema.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.EntityFactory

public class PythonServiceGeneratedSchema(
  public val uidAttr: Long,
  public val apiAttr: Long,
  public val providerAttr: Long,
  public val sourceOfTruthAttr: Long
) : EntityFactory {
  override fun create(eid: Int, initialized: Boolean): Entity = PythonServiceGeneratedImpl(
      eid, initialized, this)
}
