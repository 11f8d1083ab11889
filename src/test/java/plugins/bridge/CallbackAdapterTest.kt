/*
 * Checks CallbackAdapter, built from an integer and a target, by what each call leaves in that
 * target. The result may be a seek index, a location answer, a key-event flag, log lines, written
 * records, track infos, or listener and metrics fields. The same call does different things for
 * different integers, as the builds with 0 and 22, or 0 and 24, on one target show. written reads
 * output back as records for comparison.
 */
package plugins.bridge

import com.energylt.mico.Answers
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.LocationSettingsResult
import com.google.android.gms.location.LocationSettingsStates
import com.google.android.gms.tasks.Tasks
import com.google.common.collect.ImmutableList
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    /**
     * Reads records of a long time, an int length and that many bytes, as V0.h_2.f and y0.b_2.g
     * write them, until no bytes remain; arrays become lists so records compare by content.
     */
    private fun written(bytes: ByteArrayOutputStream) = DataInputStream(bytes.toByteArray().inputStream()).run {
        generateSequence { if (available() > 0) readLong() to ByteArray(readInt()).also(::readFully).toList() else null }.toList()
    }

    @Test
    fun seekTimeBecomesASampleIndexWithinTheStream() {
        val stream = y0.s_2(30, 50)
        // Taking 1,000,000 as one second at 30 samples a second, 1,000,000 gives 30. 2,000,000
        // would give 60 but stops at 49, the last of 50 samples, and -1 stops at 0.
        assertEquals(listOf(30L, 49L, 0L), listOf(1_000_000L, 2_000_000L, -1L).map { CallbackAdapter(0, stream).b(it) })
    }

    @Test
    fun locationAnswersReportErrorsAndUsability() {
        var reported: N1.b_2? = null
        CallbackAdapter(0, object : M1.f_2 {
            override fun b(code: N1.b_2) {
                reported = code
            }
        }).onFailure(Exception())
        assertEquals(N1.b_2.errorWhileAcquiringPosition, reported)
        val answers = Answers()
        // Each flag fills both the usable and the present slot of its kind in
        // LocationSettingsStates; BLE stays off.
        fun usable(gps: Boolean, network: Boolean) = LocationSettingsStates(gps, network, false, gps, network, false)
        fun response(states: LocationSettingsStates?) = LocationSettingsResponse(LocationSettingsResult(Status.RESULT_SUCCESS, states))
        fun settings(answer: LocationSettingsResponse?) = CallbackAdapter(0, J1.b_2(answers)).onComplete(Tasks.forResult(answer))
        // Expected in order: network alone counts as usable; neither gives false; a response
        // without states gives false; a null response or a failed task gives the
        // locationServicesDisabled error.
        settings(response(usable(false, true)))
        settings(response(usable(false, false)))
        settings(response(null))
        settings(null)
        CallbackAdapter(0, J1.b_2(answers)).onComplete(Tasks.forException(Exception()))
        val disabled = "error locationServicesDisabled Location services are disabled."
        assertEquals(listOf("success true", "success false", "success false", disabled, disabled), answers.toList())
    }

    @Test
    fun keyEventAnswerHandsItsHandledFlagOn() {
        val flags = mutableListOf<Boolean>()
        val outer = CallbackAdapter(0, object : T.m_2 {
            override fun c(handled: Boolean) {
                flags.add(handled)
            }
        })
        // A null reply, or one without handled, is expected to pass false on.
        listOf(JSONObject().put("handled", true), null, JSONObject()).forEach { CallbackAdapter(24, outer).reply(it) }
        assertEquals(listOf(true, false, false), flags)
    }

    @Test
    fun failedOrUnreachedReferenceRemovalIsLogged() {
        val adapter = CallbackAdapter(3, x3.h_2(42))
        // A one-element list is a success and logs nothing; a three-element error list and a
        // missing answer each log the same line, hence two.
        listOf(listOf(null), listOf("code", "message", null), null).forEach { adapter.reply(it) }
        val logged = ShadowLog.getLogsForTag("PigeonProxyApiRegistrar").map { it.msg }
        assertEquals(List(2) { "Failed to remove Dart strong reference with identifier: 42" }, logged)
    }

    @Test
    fun cueGroupsAreListedAndWrittenFromTheSeekLimit() {
        val bytes = ByteArrayOutputStream()
        val extractor = V0.h_2(100, DataOutputStream(bytes))
        val early = V0.a_2(listOf("early"), 10, 5, 50)
        val late = V0.a_2(listOf("late", "cue"), 120, 5, 125)
        listOf(early, late).forEach { CallbackAdapter(6, extractor).accept(it) }
        assertEquals(listOf(10L, 120L), extractor.c.map { it.a })
        // Both groups are listed, but only the one starting at 120, past the seek limit 100, is
        // written: time 120, then O1.h_2.p of its duration 5 and its cues.
        assertEquals(listOf(120L to O1.h_2.p(5, late.a).toList()), written(bytes))
        val builder = ImmutableList.builder<V0.a_2>()
        CallbackAdapter(0, builder).accept(early)
        assertEquals(listOf(early), builder.build())
    }

    @Test
    fun timedDataGoesToTheOutputsThroughEachKindsFunction() {
        val bytes = ByteArrayOutputStream()
        val reader = f1.B_2(arrayOf(DataOutputStream(bytes)))
        // The expected output matches y0.b_2.f's reading of these bytes. 5,1,9 is a type-5 part of
        // one byte, skipped. 4,2,1,2 is a type-4 part, and only its bytes 1,2 are written. Kind 0
        // below writes its data whole, as g does.
        CallbackAdapter(22, reader).a(7, W.u_2(byteArrayOf(5, 1, 9, 4, 2, 1, 2)))
        CallbackAdapter(0, reader).a(8, W.u_2(byteArrayOf(3)))
        assertEquals(listOf(7L to listOf<Byte>(1, 2), 8L to listOf<Byte>(3)), written(bytes))
    }

    @Test
    fun trackInfosAreOnePerTrackOfTheGroup() {
        val group = T.U_2(2)
        val parameters = t0.l_2()
        // A group of two tracks gives two infos, track indices 0 and 1, each with its own support
        // value; the third support value has no track and so no info.
        assertEquals(listOf(t0.i_2(1, group, 0, parameters, 4), t0.i_2(1, group, 1, parameters, 3)), CallbackAdapter(0, parameters).c(1, group, intArrayOf(4, 3, 0)))
    }

    @Test
    fun playerEventsReachTheirListenerAndTheMetricsFields() {
        val got = mutableListOf<Any>()
        val listener = object : T.L_2 {
            override fun w(metadata: T.D_2) { got.add(metadata) }
            override fun d(tracks: T.d_2) { got.add(tracks) }
            override fun x(format: V.c_2) { got.add(format) }
            override fun B(error: T.F_2) { got.add(error) }
            override fun p(cues: List<*>) { got.add(cues) }
        }
        val current = T.D_2()
        val targets = listOf(T.D_2(), T.d_2(), V.c_2(), a0.A(a0.A.Player(current)), T.F_2(), listOf("cue"))
        // Kinds 9 to 14 each fire one listener method in target order; the event of kind 12 is
        // expected to pass on its player's current metadata, not itself.
        targets.forEachIndexed { index, target -> CallbackAdapter(9 + index, target).invoke(listener) }
        assertEquals(listOf(targets[0], targets[1], targets[2], current, targets[4], targets[5]), got)
        val metrics = b0.k_2()
        val view = T.I_2()
        CallbackAdapter(17, view).invoke(metrics)
        // Two applications of 2 dropped and 5 rendered buffers add up, giving y = 4 and z = 10.
        repeat(2) { CallbackAdapter(18, a0.c_2(2, 5)).invoke(metrics) }
        // The load data's 3 is expected to land in w.
        CallbackAdapter(b0.a_2(), null, n0.g_2(3), null, false).invoke(metrics)
        assertEquals(listOf(view, 4, 10, 3), listOf(metrics.o, metrics.y, metrics.z, metrics.w))
    }
}
