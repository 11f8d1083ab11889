// Stand-in for the location plugin's pending answer to Dart, under the short name CallbackAdapter
// uses.
package J1

import io.flutter.plugin.common.MethodChannel

class b_2(val a: MethodChannel.Result)
