// The host's part, played by hand on the stand-ins: reads the Python settings from a JSON file, turns its
// interpreters and the Python files of the given directories into toolchains, and serves and calls the
// Python service entity, directly and over JSON RPC.
// Run: mvn -B -q compile exec:java -Dexec.args="example/settings.json /usr/bin"

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import fleet.api.FileAddress
import fleet.api.ProjectRootId
import fleet.api.ProtocolPath
import fleet.common.settings.read
import fleet.common.topology.ServiceEntity2
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.localHost
import fleet.kernel.Kernel
import fleet.plugins.teamcity.protocol.TeamCityAttributes
import fleet.protocol.run.RunTask
import fleet.python.backend.LocalPythonBackend
import fleet.python.common.*
import fleet.python.common.conda.isCondaVirtualEnv
import fleet.python.protocol.PythonApiRemoteApiDescriptorImpl
import fleet.python.protocol.TestFramework
import fleet.rpc.RemoteKind
import fleet.util.UID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * Allowing structured map keys lets maps keyed by objects, such as Map<RunTask, Set<UID>>, be
 * encoded; such maps become JSON arrays of alternating keys and values instead of JSON objects.
 */
private val json = Json { allowStructuredMapKeys = true }

/**
 * Encodes the value to a JSON string with the kind's serializer and decodes it back, so the caller
 * gets a fresh copy built from JSON. Any kind that is not RemoteKind.Data fails the cast with a
 * ClassCastException.
 */
@Suppress("UNCHECKED_CAST")
private fun roundTrip(kind: RemoteKind, value: Any?): Any? =
  (kind as RemoteKind.Data<Any?>).serializer.let { json.decodeFromString(it, json.encodeToString(it, value)) }

// A client of the service whose every call and answer crosses JSON, as the signatures say.
fun jsonRpcClient(service: PythonService): PythonService = PythonServiceRemoteApiDescriptorImpl.clientStub { name, args ->
  val signature = PythonServiceRemoteApiDescriptorImpl.getSignature(name)
  // Each argument crosses JSON with the descriptor of the parameter at the same index, so a call
  // with more arguments than the signature has parameters fails with an index error.
  val decoded = Array(args.size) { roundTrip(signature.parameters[it].descriptor, args[it]) }
  // The service's answer crosses JSON the same way, through the return kind, before the client
  // sees it.
  roundTrip(signature.returnKind, PythonServiceRemoteApiDescriptorImpl.call(service, name, decoded))
}

/**
 * args[0] must name the settings file; every later argument is a directory to search for
 * interpreters.
 */
fun main(args: Array<String>): Unit = runBlocking {
  // The file's top level must be a JSON object, or jsonObject throws IllegalArgumentException.
  val settings = json.parseToJsonElement(File(args[0]).readText()).jsonObject
  val toolKeys = listOf(condaSettingsKey, poetrySettingsKey, pipenvSettingsKey)
  // For each key, the value read from the file is printed next to the key's default, locations,
  // operating systems and schema.
  for (key in listOf(pythonExtraPathsSettingsKey, pythonUseCommonExtraPathsSettingsKey, pythonInterpretersSettingKey) + toolKeys) {
    println("setting ${key.key} = ${key.read(settings)} (default ${key.defaultValue}, ${key.locations}, ${key.operatingSystems}, ${key.schema.value})")
  }
  for (key in toolKeys) println("tool key ${key.key} -> ${getPythonToolSettingsKey(key.key).key}")

  val fs = localHost.fs
  val interpreters = pythonInterpretersSettingKey.read(settings)
  for (interpreter in interpreters) {
    // ofOrNull gives null for a path this OS cannot parse; the address is then null and both
    // checks on the next lines print null.
    val address = ProtocolPath.ofOrNull(interpreter.path, fs.os)?.let { FileAddress(fs.hostId, it) }
    println("interpreter ${interpreter.path}: ${interpreter.toToolchainDescriptor(fs)}")
    println("  venv root ${address?.getVirtualEnvRoot()}, conda env ${address?.isCondaVirtualEnv()}")
  }
  for (dir in args.drop(1)) {
    // The directory's absolute path must parse, or the !! throws. The parts of each candidate are
    // joined with ", " into a single interpreter path.
    for (candidate in discoverPythonCandidatesInDirectory(localHost, ProtocolPath.ofOrNull(File(dir).absolutePath, fs.os)!!)) {
      println("candidate ${candidate.joinToString()}: ${PythonInterpreter(candidate.joinToString()).toToolchainDescriptor(fs)}")
    }
  }

  // The instance built from the registered schema must be a PythonServiceGeneratedImpl, or the
  // cast throws.
  val entity = with(PythonServiceGeneratedRegistrar) { SchemaBuilder().registerSchema() }.create(1, true) as PythonServiceGeneratedImpl
  entity.uid = UID("python-service")
  entity.api = PythonApiRemoteApiDescriptorImpl.getApiFqn()
  // Both objects only override toString, so the printout shows readable names.
  entity.provider = object : ServiceProviderEntity { override fun toString() = "local provider" }
  entity.sourceOfTruth = object : ServiceEntity2 { override fun toString() = "local source of truth" }
  println("entity uid=${entity.uid} api=${entity.api} provider=${entity.provider} sourceOfTruth=${entity.sourceOfTruth}")

  // An empty relative path resolves to the current working directory.
  val workDir = File("").absolutePath
  val backend = LocalPythonBackend(workDir)
  // The kernel's backend map is keyed by the same API name stored in entity.api, and every entity
  // call below runs inside this context.
  withContext(Kernel(mapOf(entity.api to backend))) {
    val root = ProjectRootId(workDir)
    val file = FileAddress(fs.hostId, ProtocolPath.ofOrNull(File(workDir, "main.py").path, fs.os)!!)
    // The location hint has the form python<workDir>://tests.test_main.
    val test = TeamCityAttributes(mapOf("locationHint" to "python<$workDir>://tests.test_main"))
    println("findAvailableSocketPort: ${entity.findAvailableSocketPort()}")
    println("findHelpersPath: ${entity.findHelpersPath()}")
    println("findTestHelper: ${entity.findTestHelper(TestFramework("pytest"))}")
    println("findTestLocation: ${entity.findTestLocation(root, test)}")
    println("findTestRunTasks: ${entity.findTestRunTasks(root, RunTask("pytest"), mapOf(UID("test_main") to test))}")
    println("findDjangoCommands: ${entity.findDjangoCommands(root)}")
    // If two interpreters share a path, associate keeps only the last result for it.
    println("maybeActivateVenv: ${interpreters.associate { it.path to entity.maybeActivateVenv(it.path) }}")
    entity.markPythonModule(file, root)
    entity.addPythonReplFileToProject(file, root)
    println("marked modules ${backend.markedModules}, repl files ${backend.replFiles}")

    val client = jsonRpcClient(entity)
    println("rpc findTestRunTasks: ${client.findTestRunTasks(root, RunTask("unittest"), mapOf(UID("test_rpc") to test))}")
    println("rpc findHelpersPath: ${client.findHelpersPath()}")
    // runCatching holds the failure from an unknown method name, and its message is printed; null
    // is printed if nothing was thrown.
    println("rpc unknown method: ${runCatching { PythonServiceRemoteApiDescriptorImpl.call(entity, "findSnakes", arrayOf()) }.exceptionOrNull()?.message}")
  }
}
