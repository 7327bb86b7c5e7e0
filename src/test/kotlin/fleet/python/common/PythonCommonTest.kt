/*
 * Tests the Python common module against stubbed host services on this machine. They cover the
 * generated service entity, calls routed through a Kernel in the coroutine context to a recording
 * LocalPythonBackend (directly and over JSON RPC), settings decoding, and turning an interpreter
 * into a toolchain by running a shell script that stands in for python. They also cover
 * interpreter discovery, venv and conda detection, and the failures for unknown keys and RPC
 * methods. Every file a test creates lives under the injected temporary directory.
 */
package fleet.python.common

import com.jetbrains.rhizomedb.impl.SchemaBuilder
import fleet.api.FileAddress
import fleet.api.Os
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
import fleet.python.common.conda.isCondaVirtualEnv
import fleet.python.protocol.PythonApiRemoteApiDescriptorImpl
import fleet.python.protocol.PythonToolchainFramework
import fleet.util.UID
import jsonRpcClient
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createFile
import kotlin.io.path.writeText

class PythonCommonTest {
  /**
   * JUnit injects a new temporary directory for each test, so no test sees files made by another.
   */
  @TempDir
  lateinit var dir: Path

  /**
   * address() stamps this filesystem's host id on each path, which the stubbed fs and exec service
   * lookups need in order to resolve to this machine.
   */
  private val fs = localHost.fs
  /**
   * JUnit's default per-method lifecycle gives each test a new instance, so markedModules starts
   * empty in every test.
   */
  private val backend = LocalPythonBackend("/helpers")
  /**
   * Only passed along: the backend's markPythonModule and findTestRunTasks never read the root, so
   * no such directory has to exist.
   */
  private val root = ProjectRootId("/project")
  /**
   * The backend's findTestRunTasks ignores these attributes and keeps only the test ids.
   */
  private val test = TeamCityAttributes(mapOf("locationHint" to "python://tests.test_a"))

  private fun address(path: Path) = FileAddress(fs.hostId, ProtocolPath(path.toString()))

  /**
   * Parent directories are created first, so nested names such as "venv/bin/python" work. The
   * default empty text gives a marker file where only its existence counts.
   */
  private fun file(name: String, text: String = ""): Path =
    dir.resolve(name).also { it.parent.createDirectories(); it.writeText(text) }

  /**
   * Makes an executable sh script whose output the test controls, standing in for a python
   * interpreter. Running it needs /bin/sh.
   */
  private fun script(name: String, body: String): Path =
    file(name, "#!/bin/sh\n$body\n").also { it.toFile().setExecutable(true) }

  /**
   * Registers the generated schema on a new SchemaBuilder and uses what registerSchema returns as
   * the factory, creating entity id 1 as already initialized.
   */
  private fun entity(): PythonServiceGeneratedImpl =
    with(PythonServiceGeneratedRegistrar) { SchemaBuilder().registerSchema() }.create(1, true) as PythonServiceGeneratedImpl

  /**
   * Every entity call inside block runs with a Kernel that serves the shared backend under the
   * PythonApi descriptor's name. Each call to withKernel builds a new entity.
   */
  private fun <T> withKernel(block: suspend (PythonServiceGeneratedImpl) -> T): T = runBlocking {
    withContext(Kernel(mapOf(PythonApiRemoteApiDescriptorImpl.getApiFqn() to backend))) { block(entity()) }
  }

  @Test
  fun `the registrar's factory stores the entity's attributes`() {
    // Each attribute is written and then read back, so a wrong attribute mapping in the generated
    // code shows up as a mismatch.
    val entity = entity()
    // Anonymous objects compare by identity, so the equality checks prove the very same instance
    // was stored.
    val provider = object : ServiceProviderEntity {}
    val sourceOfTruth = object : ServiceEntity2 {}
    entity.uid = UID("u")
    entity.api = "fleet.python.protocol.PythonApi"
    entity.provider = provider
    entity.sourceOfTruth = sourceOfTruth
    assertEquals(UID("u"), entity.uid)
    assertEquals("fleet.python.protocol.PythonApi", entity.api)
    assertEquals(provider, entity.provider)
    assertEquals(sourceOfTruth, entity.sourceOfTruth)
  }

  @Test
  fun `a call on the entity reaches the PythonApi the kernel serves`() {
    val file = address(dir.resolve("a.py"))
    // a.py is never created; the backend only records the address it receives.
    val tasks = withKernel { it.markPythonModule(file, root); it.findTestRunTasks(root, RunTask("t"), mapOf(UID("a") to test)) }
    // The backend maps the parent task to all given test ids, so {t -> {a}} shows the arguments
    // arrived intact.
    assertEquals(mapOf(RunTask("t") to setOf(UID("a"))), tasks)
    // This proves the entity's call resolved, through the kernel, to this backend instance.
    assertEquals(listOf(file), backend.markedModules)
  }

  @Test
  fun `a call over JSON RPC returns the implementation's answer`() {
    // The same answer as the direct call shows that the arguments and the result survive JSON
    // encoding and decoding.
    val tasks = withKernel { jsonRpcClient(it).findTestRunTasks(root, RunTask("t"), mapOf(UID("a") to test)) }
    assertEquals(mapOf(RunTask("t") to setOf(UID("a"))), tasks)
    // A second withKernel builds a new entity, but it still reaches the backend's helpersPath.
    assertEquals("/helpers", withKernel { jsonRpcClient(it).findHelpersPath() })
  }

  @Test
  fun `interpreters are read from settings JSON through their key`() {
    // The entry gives no framework, so the expected NORMAL is the decoded default.
    val settings = Json.parseToJsonElement("""{"python.interpreters": [{"path": "/p/python", "group": "g"}]}""").jsonObject
    assertEquals(listOf(PythonInterpreter("/p/python", group = "g", framework = PythonToolchainFramework.NORMAL)),
      pythonInterpretersSettingKey.read(settings))
  }

  @Test
  fun `an interpreter becomes a toolchain with the version it prints`() = runBlocking {
    // The script prints what `python --version` would, and the test expects "3.12.1" to be parsed
    // from it.
    val python = script("venv/bin/python", "echo 'Python 3.12.1'")
    val description = PythonInterpreter(python.toString(), "Mine", "g").toToolchainDescriptor(fs)!!
    assertEquals(address(python), description.executable)
    assertEquals("Mine", description.name)
    // "python.framework" is NORMAL because no framework was passed to PythonInterpreter.
    assertEquals(mapOf("python.version" to "3.12.1", "group" to "g", "python.framework" to "NORMAL"), description.properties)
  }

  @Test
  fun `the version falls back to the file name, then to versionFallback`() = runBlocking {
    // Each script exits with code 1, so its output cannot supply a version and the fallbacks
    // decide.
    fun version(name: String, fallback: String? = null) =
      runBlocking { PythonInterpreter(script(name, "exit 1").toString()).toToolchainDescriptor(fs, fallback)?.properties?.get("python.version") }
    // The digits of the file name give the version: "python33" becomes 3.3.
    assertEquals("3.3", version("python33"))
    // For "python3.10-64" the "-64" suffix is dropped and "3.10" is kept.
    assertEquals("3.10", version("python3.10-64"))
    // "interpreter" holds no version, so the versionFallback of 3.9 is used.
    assertEquals("3.9", version("interpreter", "3.9"))
    // With neither a name version nor a fallback, no version is returned.
    assertNull(version("other"))
    // A path that does not exist gives no descriptor at all, even with a fallback.
    assertNull(PythonInterpreter(dir.resolve("missing").toString()).toToolchainDescriptor(fs, "3.9"))
  }

  @Test
  fun `python files of a directory are candidates, not directories or other files`() = runBlocking {
    // These are all empty files: "readme.txt" is excluded by its name, not by its contents.
    listOf("python", "python3.12", "readme.txt").forEach { file(it) }
    // A directory named like an interpreter must still be excluded.
    dir.resolve("python3.11").createDirectories()
    val candidates = discoverPythonCandidatesInDirectory(localHost, ProtocolPath(dir.toString()))
    // Sorted because the order of a directory listing is not fixed.
    assertEquals(listOf("python", "python3.12"), candidates.map { it.name }.sorted())
  }

  @Test
  fun `a venv's root is found from its interpreter`() = runBlocking {
    // Only pyvenv.cfg exists; the interpreter file itself is never created, and the root is two
    // levels above it.
    file("venv/pyvenv.cfg")
    assertEquals(address(dir.resolve("venv")), address(dir.resolve("venv/bin/python")).getVirtualEnvRoot())
  }

  @Test
  fun `a venv is marked by pyvenv cfg or by activate_this py with activate`() = runBlocking {
    // "old" has both activate_this.py and activate, so it counts as a venv without pyvenv.cfg.
    file("old/bin/activate_this.py")
    file("old/bin/activate")
    // "none" lacks activate, so activate_this.py alone does not make it a venv.
    file("none/bin/activate_this.py")
    assertTrue(address(dir.resolve("old/bin/python")).isVirtualEnv())
    assertNull(address(dir.resolve("none/bin/python")).getVirtualEnvRoot())
    // binPython only computes a path: "v" does not exist. Windows gives Scripts/python.exe, and
    // Linux gives bin/python.
    assertEquals(address(dir.resolve("v/Scripts/python.exe")), address(dir.resolve("v")).binPython(Os.Windows))
    assertEquals(address(dir.resolve("v/bin/python")), address(dir.resolve("v")).binPython(Os.Linux))
  }

  @Test
  fun `a conda env holds conda-meta`() = runBlocking {
    // conda-meta sits in the env root, two levels above the interpreter.
    dir.resolve("envs/e/conda-meta").createDirectories()
    assertTrue(address(dir.resolve("envs/e/bin/python")).isCondaVirtualEnv())
  }

  @Test
  fun `a conda base install or a folder without conda-meta is no conda env`() = runBlocking {
    // Here dir is a base install: its own conda-meta sits beside envs, yet bin/python under it
    // must not count as a conda env.
    dir.resolve("conda-meta").createDirectories()
    dir.resolve("envs").createDirectories()
    assertFalse(address(dir.resolve("bin/python")).isCondaVirtualEnv())
    // x lies under envs but has no conda-meta.
    assertFalse(address(dir.resolve("envs/x/bin/python")).isCondaVirtualEnv())
  }

  @Test
  fun `unknown tool keys and RPC methods fail`() {
    // Each tool key is found again from its own key string.
    for (key in listOf(condaSettingsKey, poetrySettingsKey, pipenvSettingsKey)) assertEquals(key, getPythonToolSettingsKey(key.key))
    // "python.executable" is not a tool key, so the lookup throws.
    assertThrows<IllegalStateException> { getPythonToolSettingsKey("python.executable") }
    // runBlocking rethrows the descriptor's failure here, and the test then checks its message.
    val error = assertThrows<IllegalStateException> { withKernel { PythonServiceRemoteApiDescriptorImpl.call(it, "findSnakes", arrayOf()) } }
    assertTrue("does not have method findSnakes" in error.message!!)
  }
}
