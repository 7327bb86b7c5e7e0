// Stand-in for the host's entity database (rhizomedb): the entity types that the generated schema code names.
package com.jetbrains.rhizomedb

interface Entity

interface LegacyEntity : Entity

annotation class Ident(val value: String)
