/*
 * Dispatches remote calls by method name onto a PythonService implementation and describes each
 * method's wire signature for the RPC layer. On the serving side, call matches the name, casts
 * each slot of the positional args array to the declared parameter type and forwards to impl.
 * getSignature supplies the parameter names and kotlinx serializers used to encode and decode
 * those same arguments and results. The two when blocks must agree on method names, argument order
 * and types, or calls fail at runtime. Any name not listed raises IllegalStateException carrying
 * the name from getApiFqn.
 */
package fleet.python.common

/**
 * A stateless singleton, so one instance serves every call and every signature lookup.
 */
object PythonServiceRemoteApiDescriptorImpl : fleet.rpc.RemoteApiDescriptor<PythonService> {
    /**
     * Arguments arrive positionally: index 0 is the first parameter listed for the same name in
     * getSignature, index 1 the second, and so on. A wrongly typed slot fails its cast and a short
     * array fails with an index error before impl is reached. Whatever impl returns, Unit
     * included, is handed back unchanged as Any?.
     */
    override suspend fun call(impl: PythonService, methodName: kotlin.String, args: kotlin.Array<kotlin.Any?>): Any? {
        when (methodName) {
            "findDjangoCommands" -> {
                // The non-null cast rejects a null project root here, unlike findTestLocation and
                // findTestRunTasks, which accept one.
                return impl.findDjangoCommands(
                    (args).get(0) as fleet.api.ProjectRootId,
                )
            }
            "findTestLocation" -> {
                // Slot 0 is cast to a nullable ProjectRootId, so null passes through to impl; slot
                // 1 must hold non-null attributes.
                return impl.findTestLocation(
                    (args).get(0) as fleet.api.ProjectRootId?,
                    (args).get(1) as fleet.plugins.teamcity.protocol.TeamCityAttributes,
                )
            }
            "maybeActivateVenv" -> {
                // The single string slot is the sdkHome parameter; the resulting string map is
                // returned as is.
                return impl.maybeActivateVenv(
                    (args).get(0) as kotlin.String,
                )
            }
            "findAvailableSocketPort" -> {
                // Takes no arguments, so the contents of args are never read and an empty array is
                // enough.
                return impl.findAvailableSocketPort()
            }
            "findHelpersPath" -> {
                return impl.findHelpersPath()
            }
            "addPythonReplFileToProject" -> {
                // The file address comes first and the project root second, matching the parameter
                // order in the signature below.
                return impl.addPythonReplFileToProject(
                    (args).get(0) as fleet.api.FileAddress,
                    (args).get(1) as fleet.api.ProjectRootId,
                )
            }
            "findTestHelper" -> {
                // One argument, the TestFramework value, whose TestHelper result is returned to
                // the caller.
                return impl.findTestHelper(
                    (args).get(0) as fleet.python.protocol.TestFramework,
                )
            }
            "findTestRunTasks" -> {
                // Because of generic erasure, the Map cast only checks that slot 2 is some Map;
                // keys or values of the wrong type surface later, when impl reads them.
                return impl.findTestRunTasks(
                    (args).get(0) as fleet.api.ProjectRootId?,
                    (args).get(1) as fleet.protocol.run.RunTask,
                    (args).get(2) as kotlin.collections.Map<fleet.util.UID, fleet.plugins.teamcity.protocol.TeamCityAttributes>,
                )
            }
            "markPythonModule" -> {
                // Same argument layout as addPythonReplFileToProject: the related file at 0, the
                // project root at 1.
                return impl.markPythonModule(
                    (args).get(0) as fleet.api.FileAddress,
                    (args).get(1) as fleet.api.ProjectRootId,
                )
            }
            else -> error("${getApiFqn()} does not have method $methodName")
        }
    }

    /**
     * Builds a fresh RpcSignature on each call. Every parameter and result is a Data kind with a
     * serializer for its exact type, and nullable project roots use a nullable serializer so null
     * can cross the wire. Unit-returning methods still declare a Unit serializer.
     */
    override fun getSignature(methodName: String): fleet.rpc.RpcSignature {
        when (methodName) {
            "findDjangoCommands" -> return fleet.rpc.RpcSignature(
                methodName = "findDjangoCommands",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "projectRootId",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.ProjectRootId>(
                            kotlinx.serialization.serializer<fleet.api.ProjectRootId>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.collections.List<kotlin.String>>(
                    kotlinx.serialization.serializer<kotlin.collections.List<kotlin.String>>(),
                )
            )
            "findTestLocation" -> return fleet.rpc.RpcSignature(
                methodName = "findTestLocation",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "projectRoot",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.ProjectRootId?>(
                            kotlinx.serialization.serializer<fleet.api.ProjectRootId?>(),
                        ),
                    ),
                    fleet.rpc.ParameterDescriptor(
                        name = "attributes",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.plugins.teamcity.protocol.TeamCityAttributes>(
                            kotlinx.serialization.serializer<fleet.plugins.teamcity.protocol.TeamCityAttributes>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<fleet.api.Location>(
                    kotlinx.serialization.serializer<fleet.api.Location>(),
                )
            )
            "maybeActivateVenv" -> return fleet.rpc.RpcSignature(
                methodName = "maybeActivateVenv",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "sdkHome",
                        descriptor = fleet.rpc.RemoteKind.Data<kotlin.String>(
                            kotlinx.serialization.serializer<kotlin.String>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.collections.Map<kotlin.String, kotlin.String>>(
                    kotlinx.serialization.serializer<kotlin.collections.Map<kotlin.String, kotlin.String>>(),
                )
            )
            "findAvailableSocketPort" -> return fleet.rpc.RpcSignature(
                methodName = "findAvailableSocketPort",
                parameters = arrayOf(
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.Int>(
                    kotlinx.serialization.serializer<kotlin.Int>(),
                )
            )
            "findHelpersPath" -> return fleet.rpc.RpcSignature(
                methodName = "findHelpersPath",
                parameters = arrayOf(
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.String>(
                    kotlinx.serialization.serializer<kotlin.String>(),
                )
            )
            "addPythonReplFileToProject" -> return fleet.rpc.RpcSignature(
                methodName = "addPythonReplFileToProject",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "fileAddress",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.FileAddress>(
                            kotlinx.serialization.serializer<fleet.api.FileAddress>(),
                        ),
                    ),
                    fleet.rpc.ParameterDescriptor(
                        name = "projectRootId",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.ProjectRootId>(
                            kotlinx.serialization.serializer<fleet.api.ProjectRootId>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.Unit>(
                    kotlinx.serialization.serializer<kotlin.Unit>(),
                )
            )
            "findTestHelper" -> return fleet.rpc.RpcSignature(
                methodName = "findTestHelper",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "testFramework",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.python.protocol.TestFramework>(
                            kotlinx.serialization.serializer<fleet.python.protocol.TestFramework>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<fleet.python.protocol.TestHelper>(
                    kotlinx.serialization.serializer<fleet.python.protocol.TestHelper>(),
                )
            )
            "findTestRunTasks" -> return fleet.rpc.RpcSignature(
                methodName = "findTestRunTasks",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "projectRoot",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.ProjectRootId?>(
                            kotlinx.serialization.serializer<fleet.api.ProjectRootId?>(),
                        ),
                    ),
                    fleet.rpc.ParameterDescriptor(
                        name = "parentRunTask",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.protocol.run.RunTask>(
                            kotlinx.serialization.serializer<fleet.protocol.run.RunTask>(),
                        ),
                    ),
                    fleet.rpc.ParameterDescriptor(
                        name = "testsWithAttributes",
                        descriptor = fleet.rpc.RemoteKind.Data<kotlin.collections.Map<fleet.util.UID, fleet.plugins.teamcity.protocol.TeamCityAttributes>>(
                            kotlinx.serialization.serializer<kotlin.collections.Map<fleet.util.UID, fleet.plugins.teamcity.protocol.TeamCityAttributes>>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.collections.Map<fleet.protocol.run.RunTask, kotlin.collections.Set<fleet.util.UID>>>(
                    kotlinx.serialization.serializer<kotlin.collections.Map<fleet.protocol.run.RunTask, kotlin.collections.Set<fleet.util.UID>>>(),
                )
            )
            "markPythonModule" -> return fleet.rpc.RpcSignature(
                methodName = "markPythonModule",
                parameters = arrayOf(
                    fleet.rpc.ParameterDescriptor(
                        name = "relatedFile",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.FileAddress>(
                            kotlinx.serialization.serializer<fleet.api.FileAddress>(),
                        ),
                    ),
                    fleet.rpc.ParameterDescriptor(
                        name = "projectRootId",
                        descriptor = fleet.rpc.RemoteKind.Data<fleet.api.ProjectRootId>(
                            kotlinx.serialization.serializer<fleet.api.ProjectRootId>(),
                        ),
                    ),
                ),
                returnKind = fleet.rpc.RemoteKind.Data<kotlin.Unit>(
                    kotlinx.serialization.serializer<kotlin.Unit>(),
                )
            )
            else -> error("${getApiFqn()} does not have method $methodName")
        }
    }

    /**
     * This name is also the text placed in the error thrown for an unknown method by both call and
     * getSignature.
     */
    override fun getApiFqn(): String = "fleet.python.common.PythonService"

    /**
     * Wraps the given proxy in a PythonServiceClientStub, the caller-side PythonService whose
     * method names and argument order pair with those dispatched in call.
     */
    override fun clientStub(proxy: suspend (methodName: String, args: Array<Any?>) -> Any?): PythonService = PythonServiceClientStub(proxy)
}
