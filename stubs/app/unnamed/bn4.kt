/*
 * Stand-in for the app's minified push message class: it holds the push's data map, as Firebase
 * delivers it.
 */
package unnamed

/**
 * A push message; [a] returns its data map.
 */
class bn4(private val data: Map<String, String>) {

    fun a(): Map<String, String> = data
}
