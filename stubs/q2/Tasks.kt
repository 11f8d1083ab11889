// Stand-in for the location services' task callbacks and result, under the short names that
// CallbackAdapter uses.
package q2

interface a_2 {
    fun e(it: Exception?)
}

interface b_2 {
    fun d(permissionStatusResult: i_2)
}

/** A finished task: b() tells whether it succeeded, a() gives its result. */
class i_2(private val successful: Boolean, private val result: Any?) {
    fun b() = successful

    fun a() = result
}
