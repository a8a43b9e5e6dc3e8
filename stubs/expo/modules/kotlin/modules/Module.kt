// Stand-in for Expo's module runtime (expo-modules-core), which ships as Kotlin source that needs
// React Native and Gradle. It keeps a module's name and functions by name, and lets the host attach
// the app's context and call a function with JS's arguments.
package expo.modules.kotlin.modules

import android.content.Context

abstract class Module {
  val appContext = AppContext()
  private val loaded by lazy { definition() }

  abstract fun definition(): ModuleDefinition

  val name get() = loaded.name

  /** What the app's JS does: calls the function by name and gets its result back. */
  fun call(function: String, vararg args: Any?): Any? = loaded.functions.getValue(function)(args.toList())

  // The typed forms are extensions, so that a body with no parameters picks the member form.
  @Suppress("UNCHECKED_CAST")
  fun <R, P0> ModuleDefinition.Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  @Suppress("UNCHECKED_CAST")
  fun <R, P0, P1, P2> ModuleDefinition.Function(name: String, body: (P0, P1, P2) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }
}

/** The host's side of a module: the React context stays null until the host attaches one. */
class AppContext {
  var reactContext: Context? = null
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  init { block() }

  fun Name(name: String) { this.name = name }

  fun <R> Function(name: String, body: () -> R) {
    functions[name] = { body() }
  }
}
