package fleet.python.common

// Empty lambda handed to the file-level logger declaration.
object PythonToolchainSpecialInlinedLoggerClosure : () -> Unit {
  override fun invoke() {}
}
