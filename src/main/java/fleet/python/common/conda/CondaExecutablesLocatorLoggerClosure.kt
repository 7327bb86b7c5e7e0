package fleet.python.common.conda

// Empty lambda handed to the file-level logger declaration.
object CondaExecutablesLocatorLoggerClosure : () -> Unit {
  override fun invoke() {}
}
