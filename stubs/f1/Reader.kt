// Stand-in for the media library's caption reader: its outputs.
package f1

import java.io.DataOutputStream

class B_2(val c: Array<DataOutputStream>)
