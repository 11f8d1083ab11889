// Stand-in for the location plugin's error callback, under the short name CallbackAdapter uses.
package M1

interface f_2 {
    fun b(code: N1.b_2)
}
