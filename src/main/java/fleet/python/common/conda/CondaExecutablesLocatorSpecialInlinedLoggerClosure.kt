package fleet.python.common.conda

// Empty lambda handed to the file-level logger declaration.
object CondaExecutablesLocatorSpecialInlinedLoggerClosure : () -> Unit {
  override fun invoke() {}
}
