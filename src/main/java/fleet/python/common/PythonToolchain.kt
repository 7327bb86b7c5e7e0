package fleet.python.common

import fleet.api.ExecApi
import fleet.api.FileAddress
import fleet.api.FileInfo
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.child
import fleet.api.execute
import fleet.api.exists
import fleet.api.isDirectoryOrDirectorySymlink
import fleet.api.isUnix
import fleet.api.isWindows
import fleet.api.listDirectoryOrNull
import fleet.api.parent
import fleet.common.fs.execService
import fleet.common.fs.fsService
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.kernel.waitForNotNull
import fleet.plugins.smartMode.common.SmartModeProblemId
import fleet.python.protocol.withPythonToolchainFramework
import fleet.toolchain.protocol.ToolchainDescription
import fleet.toolchain.protocol.withGroup
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

private val logger: KLogger = KLoggers.logger()

val PYTHON_INTERPRETER_SMART_MODE_PROBLEM: SmartModeProblemId = SmartModeProblemId("python.executable")

/**
 * The regular expression used to match the Python version suffix in filenames.
 * The regex matches filenames like `python3`, `python33`, `python3.3`, `python3.10-64`, etc.
 */
val PYTHON_MAJOR_MINOR_VERSION_REGEX: Regex =
  Regex("""python\s?(\d(\.?\d+)?)(-32|-64)?(\.exe)?""", RegexOption.IGNORE_CASE)

/**
 * Converts a [PythonInterpreter] to the [ToolchainDescription] that is aware of the Python details like the version.
 *
 * @param versionFallback is used as a last resort to determine the Python version if it can't be determined in any other way.
 * @return The [ToolchainDescription] corresponding to this [PythonInterpreter] or `null` if this
 * is not a valid Python [ToolchainDescription], e.g. if this is not an Python interpreter executable or if the version
 * cannot be determined.
 * @see withPythonVersion
 */
suspend fun PythonInterpreter.toToolchainDescriptor(
  fs: Filesystem,
  versionFallback: String? = null
): ToolchainDescription? {
  val interpreterExecutable = ProtocolPath.ofOrNull(path, fs.os) ?: return null
  val fileAddress = FileAddress(hostId = fs.hostId, path = interpreterExecutable)
  if (!fs.fs.exists(interpreterExecutable)) return null

  // The version comes from running the executable first, then from the file name, then from
  // versionFallback. If all three fail, no descriptor is produced.
  val version = findPythonExecutableVersion(fileAddress) ?: let {
    val match = PYTHON_MAJOR_MINOR_VERSION_REGEX.matchEntire(interpreterExecutable.name)
    // A name without a dot gets one after its first digit, so "python310" gives "3.10" and
    // "python33" gives "3.3". A single digit such as "python3" stays "3".
    match?.groupValues?.get(1)?.let { if (it.length > 1 && '.' !in it) "${it[0]}.${it.substring(1)}" else it }
                    ?: versionFallback
  } ?: return null

  return ToolchainDescription(
    executable = fileAddress,
    name = name ?: "Python",
    properties = ToolchainDescription.emptyProperties
      .withPythonVersion(version)
      .withGroup(group)
      .withPythonToolchainFramework(framework)
  )
}

fun Map<String, String>.withPythonVersion(version: String): Map<String, String> = this + ("python.version" to version)

suspend fun findPythonExecutableVersion(executable: FileAddress): String? {
  // This suspends until an exec service for the executable's host is available.
  val execService = waitForNotNull { execService(executable) }
  val result = catching {
    execService.execute(executable.path.joinToString(), listOf("-V"))
  }.onFailure {
    logger.warn(it) { "Can't detect Python version of $executable due to the error" }
  }.getOrNull() ?: return null
  if (result.exitCode != 0) {
    logger.warn { "Can't detect Python version of $executable due to the error: ${result.stderr}" }
    return null
  }
  // "Python 3.11.4" splits into words, and the second word is the version. Some interpreters print
  // this to stderr instead, so stderr is read when stdout is blank.
  return result.stdout.ifBlank { result.stderr }.split(" ").getOrNull(1)?.trim()
}

fun FileAddress.binPython(os: Os): FileAddress = when {
  os == Os.Windows -> child("Scripts", "python.exe")
  else -> child("bin", "python")
}

suspend fun discoverPythonCandidatesInDirectory(host: Host, directory: ProtocolPath): List<ProtocolPath> =
  host.fs.fs.listDirectoryOrNull(directory, followSymlinks = true)
    ?.filter {
      // Bare "python" is matched case-sensitively, but "python.exe" is matched in any case.
      it.name == "python" || it.name.lowercase() == "python.exe" || PYTHON_MAJOR_MINOR_VERSION_REGEX.matches(it.name)
    }
    ?.filterNot { it.isDirectoryOrDirectorySymlink() || isWindowsStoreStub(host.exec, directory, it) }
    ?.map { directory.child(it.name) }
 ?: emptyList()

/**
 * Windows has fake python.exe installers, `python.exe` and `pythonX.Y.exe` they take you to the Store when
 * run, but are not python themselves most reliable way to check that stated file is one of those is to run
 * `exe --i-am-windows-store` file and observe exit code `9009`
 */
private suspend fun isWindowsStoreStub(exec: ExecApi, directory: ProtocolPath, candidate: FileInfo): Boolean {
  val isWindowsCandidate = candidate.name.lowercase().endsWith(".exe")
  // Only zero-length .exe files are probed, so real interpreters are never run with the store
  // flag. Missing attributes count as zero length and are probed.
  if (!isWindowsCandidate || (candidate.attributes?.length ?: 0L) > 0L) return false
  return exec.execute(directory.child(candidate.name).joinToString(), listOf("--i-am-windows-store")).exitCode == 9009
}

suspend fun FileAddress.isVirtualEnv(): Boolean = getVirtualEnvRoot() != null

suspend fun FileAddress.getVirtualEnvRoot(): FileAddress? {
  val bin = parent() ?: return null
  val binParent = bin.parent() ?: return null
  val fsService = fsService(binParent) ?: return null

  // A root is recognised in two ways. One is activate_this.py together with an activate script in
  // the executable's directory. The other is pyvenv.cfg one level above that directory.
  if (fsService.exists(bin.path.child("activate_this.py")) && bin.findExecutableFile("activate") != null) return binParent
  if (fsService.exists(binParent.path.child("pyvenv.cfg"))) return binParent
  return null
}

private val WINDOWS_EXECUTABLE_SUFFIXES = arrayOf("cmd", "exe", "bat", "com")

private suspend fun FileAddress.findExecutableFile(name: String): FileAddress? {
  val fsService = fsService(this) ?: return null
  when {
    // Suffixes are tried in array order, and the first existing file wins.
    fsService.os.isWindows() -> return WINDOWS_EXECUTABLE_SUFFIXES
      .asSequence()
      .map { child("$name.$it") }
      .find { fsService.exists(it.path) }
    // An OS that is neither Windows nor Unix finds nothing.
    fsService.os.isUnix() -> return child(name).takeIf { fsService.exists(it.path) }
    else -> return null
  }
}
