/*
 * RPC-exposed service entity that carries the PythonApi operations and is identified in the
 * database by the annotated ident string.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.Ident

import fleet.common.topology.ServiceEntity
import fleet.python.protocol.PythonApi
import fleet.rpc.Rpc

@Ident("fleet.python.protocol.PythonApi")
@Rpc
interface PythonService : ServiceEntity<PythonApi>, PythonApi
