package com.torrofen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LiveData
import com.torrofen.bean.ResponseData
import com.torrofen.ext.saveShared
import com.torrofen.http.apiService
import com.torrofen.stub.TestServer
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Base of the app's tests: the API stand-in is started before the App is created, and the helpers
 * drive the real screens against it.
 */
@RunWith(AppRunner::class)
abstract class AppTest {
    companion object {
        val server get() = TestServer.server
        private var phones = 0

        @BeforeClass
        @JvmStatic
        fun startServer() {
            TestServer.server
        }

        /** A phone number that no account uses yet. */
        fun newPhone(): String = "139" + (System.nanoTime() % 100_000_000 + phones++).toString().padStart(8, '0')
    }

    val app: App get() = RuntimeEnvironment.getApplication() as App

    /** Runs the main looper until the condition holds, while replies arrive from the stand-in. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    fun <A : Activity> start(type: Class<A>, intent: Intent = Intent(app, type)): A =
        Robolectric.buildActivity(type, intent).setup().get()

    /** Starts the activity that the given one asked for, as the system would. */
    fun <A : Activity> next(from: Activity, type: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        org.junit.Assert.assertEquals(type.name, intent.component?.className)
        return start(type, intent)
    }

    fun type(activity: Activity, id: Int, text: String) {
        activity.findViewById<TextView>(id).text = text
    }

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun sms(mobile: String) = TestServer.smsCode(mobile)

    /** Waits for the reply of a call the app makes. */
    fun <T> call(live: LiveData<ResponseData<T>>): ResponseData<T> {
        var reply: ResponseData<T>? = null
        live.observeForever { reply = it }
        waitFor("reply") { reply != null }
        return reply!!
    }

    /** A new account (password abc12345) signed up through the app's API with the invitation code. */
    fun account(invite: String = "INVITE1"): String {
        val mobile = newPhone()
        call(apiService.sendSms(mobile, "1"))
        assertEquals(true, call(apiService.register(mobile, "abc12345", sms(mobile), invite)).success)
        return mobile
    }

    /** Logs the account in through the app's API and saves its token, which it returns. */
    fun logIn(mobile: String): String =
        call(apiService.login(mobile, "abc12345")).data!!.access_token!!.also { saveShared("token", it) }

    /** The stand-in's account of this phone. */
    fun user(mobile: String) = synchronized(server.state()) { server.state().user(mobile) }
}
