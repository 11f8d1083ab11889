// Stand-in for the media library's load data, under the short name CallbackAdapter uses.
package n0

class g_2(val a_4: Int)
