// Stand-in for the host's open map of metadata.
package fleet.util.openmap

class OpenMap(init: OpenMap.() -> Unit = {}) {
  private val values = HashMap<Any, Any?>()

  init {
    init()
  }

  fun set(key: Any, value: Any?) {
    values[key] = value
  }

  operator fun get(key: Any): Any? = values[key]

  override fun toString(): String = values.toString()
}
