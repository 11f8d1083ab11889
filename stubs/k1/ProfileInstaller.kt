// Stand-in for the profile installer (e.t with its executor c_2 and its default callback e.a).
// With no Android runtime here it writes no profile: it records the request for the app's
// installed version under the app's files, skips a repeat unless forced, and tells the callback
// which happened.
package k1

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executor

/** Runs the installer's work on the calling thread. */
class c_2(val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}

object e {
    @JvmField
    val a: (String) -> Unit = { Log.d("ProfileInstaller", it) }

    @JvmStatic
    fun t(context: Context, executor: Executor, callback: (String) -> Unit, force: Boolean) {
        executor.execute {
            val record = File(context.filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
            val version = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime.toString()
            if (!force && record.isFile && record.readText() == version) {
                callback("skipped: already recorded for $version")
            } else {
                record.writeText(version)
                callback("recorded for $version")
            }
        }
    }
}
