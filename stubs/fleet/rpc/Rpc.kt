// Stand-in for the host's RPC layer: the API descriptor and the signatures it gives.
package fleet.rpc

import kotlinx.serialization.KSerializer

annotation class Rpc

interface RemoteApi<M>

interface RemoteApiDescriptor<A : Any> {
  suspend fun call(impl: A, methodName: String, args: Array<Any?>): Any?
  fun getSignature(methodName: String): RpcSignature
  fun getApiFqn(): String
  fun clientStub(proxy: suspend (methodName: String, args: Array<Any?>) -> Any?): A
}

class RpcSignature(val methodName: String, val parameters: Array<ParameterDescriptor>, val returnKind: RemoteKind)

class ParameterDescriptor(val name: String, val descriptor: RemoteKind)

sealed interface RemoteKind {
  class Data<T>(val serializer: KSerializer<T>) : RemoteKind
}
