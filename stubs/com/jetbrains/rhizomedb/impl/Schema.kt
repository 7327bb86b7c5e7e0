// Stand-in for the host's entity database (rhizomedb): schema registration and attribute storage, in memory.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Entity
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

abstract class BaseEntity(val eid: Int, val type: KClass<*>, val initialized: Boolean) : Entity {
  internal val attributeValues = HashMap<Long, Any?>()
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

// The host calls a registrar's `SchemaBuilder.registerSchema()`.
interface SchemaRegistrar

class SchemaBuilder {
  internal val attributes = HashMap<String, Int>()
}

// Attributes are found by property name, so a superclass or a property of a subclass needs no record here.
fun RTsuperclass(builder: SchemaBuilder, type: KClass<*>) {}

fun RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Int, property: KProperty<*>) {}

// One attribute per property name, made the first time it is looked up.
fun RTfindAttribute(builder: SchemaBuilder, property: KProperty<*>): Int? =
  builder.attributes.getOrPut(property.name) { builder.attributes.size + 1 }

fun RTget(entity: Entity, attribute: Long): Any? = (entity as BaseEntity).attributeValues[attribute]

fun RTset(entity: Entity, attribute: Long, value: Any?) {
  (entity as BaseEntity).attributeValues[attribute] = value
}
