// Stand-in for the media library's timed-data consumer, under the short name CallbackAdapter uses.
package X

interface v_2 {
    fun a(time: Long, data: W.u_2?)
}
