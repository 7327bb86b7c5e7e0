/*
 * Builds the entity schema for PythonService. It declares the entity's supertypes, then binds
 * PythonService's api, provider, sourceOfTruth and uid properties to the attributes declared by
 * ServiceEntity and DurableEntity. It returns a PythonServiceGeneratedSchema holding those
 * attribute ids.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.RTaddPropertyToAttribute
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTsuperclass
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar

import fleet.common.topology.ServiceEntity
import fleet.kernel.DurableEntity
import fleet.kernel.ResolvableApiEntity
import fleet.kernel.SharedEntity

public object PythonServiceGeneratedRegistrar : SchemaRegistrar {
  public fun SchemaBuilder.registerSchema(): EntityFactory {
    RTsuperclass(this, LegacyEntity::class)
    RTsuperclass(this, DurableEntity::class)
    RTsuperclass(this, SharedEntity::class)
    RTsuperclass(this, ResolvableApiEntity::class)
    RTsuperclass(this, ServiceEntity::class)
    RTsuperclass(this, PythonService::class)
    // Binding is skipped quietly when an attribute lookup returns null. The lookups at the end use
    // !!, so a missing attribute still throws while the schema is built.
    RTfindAttribute(this, ServiceEntity<*>::api)?.also {
      RTaddPropertyToAttribute(this, it, PythonService::api)
    }
    RTfindAttribute(this, ServiceEntity<*>::provider)?.also {
      RTaddPropertyToAttribute(this, it, PythonService::provider)
    }
    RTfindAttribute(this, ServiceEntity<*>::sourceOfTruth)?.also {
      RTaddPropertyToAttribute(this, it, PythonService::sourceOfTruth)
    }
    RTfindAttribute(this, DurableEntity::uid)?.also {
      RTaddPropertyToAttribute(this, it, PythonService::uid)
    }
    // The arguments must follow the constructor's order: uid, api, provider, sourceOfTruth. A swap
    // would make the accessors read and write the wrong attribute.
    return PythonServiceGeneratedSchema(RTfindAttribute(this, DurableEntity::uid)!!.toLong(),
        RTfindAttribute(this, ServiceEntity<*>::api)!!.toLong(),
        RTfindAttribute(this, ServiceEntity<*>::provider)!!.toLong(),
        RTfindAttribute(this, ServiceEntity<*>::sourceOfTruth)!!.toLong())
  }
}
