package fleet.python.common

// Empty lambda handed to the file-level logger declaration.
object PythonToolchainLoggerClosure : () -> Unit {
  override fun invoke() {}
}
