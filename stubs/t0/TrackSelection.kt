// Stand-in for the media library's track-selection types, under the short names that
// CallbackAdapter uses.
package t0

import com.google.common.collect.ImmutableList

interface o_2 {
    fun c(rendererIndex: Int, group: T.U_2, support: IntArray): ImmutableList<i_2>
}

class l_2

data class i_2(val rendererIndex: Int, val group: T.U_2, val trackIndex: Int, val parameters: l_2, val support: Int)
