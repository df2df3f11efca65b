/*
 * Drives the account screens against the test server. Each test builds real activities with
 * AppTest's helpers, types into their fields, clicks, and follows each started intent with next.
 * Accounts are made fresh with account() or newPhone(), so tests don't share server records. reset
 * clears the user, the saved token and AdSdk's e_3 before each test. Results are checked on both
 * sides: views, toasts and started activities in the app, and user(phone) for the server's record.
 * waitFor idles the main looper until the server's replies have landed.
 */
package com.torrofen

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.mob.adsdk.AdSdk
import com.torrofen.bean.ErrorData
import com.torrofen.bean.ResponseData
import com.torrofen.ext.deleteShared
import com.torrofen.ext.getShared
import com.torrofen.ext.saveShared
import com.torrofen.http.HttpHelper
import com.torrofen.http.apiService
import com.torrofen.utils.UUIDUtils
import com.torrofen.views.activity.LoginActivity
import com.torrofen.views.activity.MainActivity
import com.torrofen.views.activity.PayPwdActivity
import com.torrofen.views.activity.ProtocolActivity
import com.torrofen.views.activity.RegisterActivity
import com.torrofen.views.activity.UnbindActivity
import com.torrofen.views.activity.UpdatePwdActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Jobs 2-6, 16, 17, 25, 26: log in, register, reset, unbind, terms, passwords, log out, session errors. */
class AccountTest : AppTest() {
    /**
     * Both login and register ask for this permission. The tests either grant it up front through
     * the shadow application or answer the request by hand.
     */
    private val storage = Manifest.permission.WRITE_EXTERNAL_STORAGE

    /**
     * Without this, a token saved by an earlier test would still be added to every request by
     * App's interceptor, and its user would stay in App.userInfo.
     */
    @Before
    fun reset() {
        App.userInfo = null
        deleteShared("token")
        AdSdk.getInstance().e_3 = null
    }

    /** Logged in as a new account: token saved, MainActivity on the mine tab with the user shown. */
    private fun mineTab(): Pair<String, MainActivity> {
        // The account is made and logged in through the API, so the login screen is skipped and
        // logIn saves the token directly.
        val phone = account()
        logIn(phone)
        val main = start(MainActivity::class.java)
        click(main, R.id.rb_mine)
        // contains rather than equals, because the field shows the phone after an "ID: " prefix.
        waitFor("user info") { main.findViewById<TextView>(R.id.tv_no).text.contains(phone) }
        return phone to main
    }


    /**
     * Clicks get-code and waits for the send_success toast. It then reads the code the server
     * issued for that phone, types it into et_code and returns it.
     */
    private fun codeFor(activity: Activity, phone: String): String {
        click(activity, R.id.tv_getCode)
        waitFor("SMS sent") { toast() == app.getString(R.string.send_success) }
        return sms(phone).also { type(activity, R.id.et_code, it) }
    }

    /**
     * Only fills the fields and clicks. If the caller has not granted the storage permission or
     * answered its request, login does not go on.
     */
    private fun submitLogin(login: LoginActivity, phone: String, password: String) {
        type(login, R.id.et_phone, phone)
        type(login, R.id.et_password, password)
        click(login, R.id.btn_submit)
    }

    /**
     * The login screen's link decides what RegisterActivity is for: tv_register opens sign-up and
     * tv_forgetPwd opens the reset. The title and the invitation row differ between the two.
     */
    private fun registerScreen(link: Int): RegisterActivity {
        val login = start(LoginActivity::class.java)
        click(login, link)
        return next(login, RegisterActivity::class.java)
    }

    @Test
    fun logInWithTypedPhoneAndPasswordOpensMainShowingTheUser() {
        val phone = account()
        val login = start(LoginActivity::class.java)
        // With one digit missing the submit button stays disabled. It becomes enabled once the
        // full phone and a password are typed.
        type(login, R.id.et_phone, phone.dropLast(1))
        assertFalse(login.findViewById<View>(R.id.btn_submit).isEnabled)
        submitLogin(login, phone, "abc12345")
        assertTrue(login.findViewById<View>(R.id.btn_submit).isEnabled)
        // Login waits for the storage permission.
        val request = shadowOf(login).lastRequestedPermission
        assertEquals(listOf(storage), request.requestedPermissions.toList())
        // Granting in the shadow does not by itself resume the login. The activity's own
        // onRequestPermissionsResult is called with the same request code, as the system would do.
        shadowOf(app).grantPermissions(storage)
        login.onRequestPermissionsResult(request.requestCode, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_GRANTED))
        waitFor("token") { getShared("token", "").isNotEmpty() }
        // The login screen finishes itself once the token is saved. MainActivity is the start it
        // left behind.
        assertTrue(login.isFinishing)
        val main = next(login, MainActivity::class.java)
        click(main, R.id.rb_mine)
        // Becomes true only after the user-info reply has arrived and filled the mine tab.
        waitFor("user on the mine tab") { main.findViewById<TextView>(R.id.tv_no).text.toString() == "ID: $phone" }
        assertEquals(user(phone).nickname, main.findViewById<TextView>(R.id.tv_nickName).text.toString())
        assertTrue(main.findViewById<View>(R.id.rl_logged).isShown)
    }

    @Test
    fun registerWithSmsCodeAndAcceptedTerms() {
        // An unused number, because sign-up must create the account.
        val phone = newPhone()
        val reg = registerScreen(R.id.tv_register)
        assertEquals(app.getString(R.string.register_account), reg.findViewById<TextView>(R.id.tv_title).text)
        type(reg, R.id.et_phone, phone)
        codeFor(reg, phone)
        val getCode = reg.findViewById<TextView>(R.id.tv_getCode)
        // The countdown reads 59s right after the send. After 58 more seconds it is still
        // disabled, and 2 more end it, restoring the get_code text and making it clickable again.
        assertEquals("59s", getCode.text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(58))
        assertFalse(getCode.isEnabled)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(app.getString(R.string.get_code), getCode.text)
        assertTrue(getCode.isEnabled)
        type(reg, R.id.et_password, "pass1234")
        type(reg, R.id.et_password2, "pass1234")
        type(reg, R.id.et_invitation, "INVITE1")
        click(reg, R.id.tv_protocol)
        val terms = next(reg, ProtocolActivity::class.java)
        click(terms, R.id.tv_agree)
        // Robolectric does not pass the result back by itself. The terms screen's code and intent
        // are handed to the register screen, which ticks cb_agree when it gets RESULT_OK.
        shadowOf(reg).receiveResult(terms.intent, shadowOf(terms).resultCode, shadowOf(terms).resultIntent)
        assertTrue(reg.findViewById<CheckBox>(R.id.cb_agree).isChecked)
        // Granted ahead of time so that submit goes on without a permission round.
        shadowOf(app).grantPermissions(storage)
        click(reg, R.id.tv_submit)
        waitFor("registered") { reg.isFinishing }
        assertEquals(app.getString(R.string.register_success), toast())
        val u = user(phone)
        assertEquals("pass1234", u.password)
        // INVITE1 is the invitation code of account 13800000000, so the new account's inviteUid is
        // that account's id.
        assertEquals(user("13800000000").id, u.inviteUid)
    }

    @Test
    fun forgotPasswordSetsANewOneWithAResetCode() {
        val phone = account()
        val reg = registerScreen(R.id.tv_forgetPwd)
        assertEquals(app.getString(R.string.forgot_pwd), reg.findViewById<TextView>(R.id.tv_title).text)
        // The reset path hides the invitation row, and submit then goes on without an invitation
        // code.
        assertFalse(reg.findViewById<View>(R.id.ll_invitation).isShown)
        type(reg, R.id.et_phone, phone)
        codeFor(reg, phone)
        type(reg, R.id.et_password, "newpass99")
        type(reg, R.id.et_password2, "newpass99")
        click(reg, R.id.tv_submit)
        waitFor("changed") { reg.isFinishing }
        assertEquals(app.getString(R.string.update_success), toast())
        assertEquals("newpass99", user(phone).password)
    }

    @Test
    fun unbindLetsThisDeviceLogInToAnAccountBoundElsewhere() {
        val phone = account()
        var bound = false
        // Logging in through the API with the third argument "other-phone" binds the account to
        // that device before the app tries to log in.
        apiService.login(phone, "abc12345", "other-phone").observeForever { bound = it.success == true }
        waitFor("login on the other phone") { bound }
        shadowOf(app).grantPermissions(storage)
        val login = start(LoginActivity::class.java)
        submitLogin(login, phone, "abc12345")
        // The server refuses the login from this device, and the login screen shows the server's
        // message as a toast.
        waitFor("refused") { toast() == "account is bound to another device" }
        click(login, R.id.tv_untie)
        val unbind = next(login, UnbindActivity::class.java)
        type(unbind, R.id.et_phone, phone)
        codeFor(unbind, phone)
        click(unbind, R.id.tv_submit)
        waitFor("unbound") { unbind.isFinishing }
        assertEquals(app.getString(R.string.unbind_success), toast())
        // Unbinding clears the device recorded on the server.
        assertNull(user(phone).deviceId)
        // The login screen is still open with its fields filled. Submitting again now succeeds,
        // and the server records this device's code from UUIDUtils.
        click(login, R.id.btn_submit)
        waitFor("token") { getShared("token", "").isNotEmpty() }
        next(login, MainActivity::class.java)
        assertEquals(UUIDUtils.getUniqueDeviceCode(), user(phone).deviceId)
    }

    @Test
    fun termsSwitchPanelsAndAgreeReturnsOk() {
        val reg = registerScreen(R.id.tv_register)
        click(reg, R.id.tv_protocol)
        val terms = next(reg, ProtocolActivity::class.java)
        // The user terms panel shows first, and rb_privacy swaps it for the privacy panel.
        assertTrue(terms.findViewById<View>(R.id.ll_user).isShown)
        assertFalse(terms.findViewById<View>(R.id.ll_privacy).isShown)
        click(terms, R.id.rb_privacy)
        assertFalse(terms.findViewById<View>(R.id.ll_user).isShown)
        assertTrue(terms.findViewById<View>(R.id.ll_privacy).isShown)
        click(terms, R.id.tv_agree)
        // Agreeing finishes the screen with RESULT_OK, which is what the register screen checks to
        // tick its box.
        assertTrue(terms.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(terms).resultCode)
    }

    @Test
    fun payPasswordIsSetFromTheMineTab() {
        val (phone, main) = mineTab()
        click(main, R.id.tv_pay_setting)
        val pay = next(main, PayPwdActivity::class.java)
        // The mine tab passes the user's phone to the pay password screen, which shows it without
        // an input field.
        assertEquals(phone, pay.findViewById<TextView>(R.id.tv_phone).text)
        codeFor(pay, phone)
        type(pay, R.id.et_password, "654321")
        type(pay, R.id.et_password2, "654321")
        click(pay, R.id.tv_submit)
        waitFor("set") { pay.isFinishing }
        assertEquals(app.getString(R.string.set_success), toast())
        assertEquals("654321", user(phone).payPassword)
    }

    @Test
    fun loginPasswordIsChangedFromTheMineTab() {
        val (phone, main) = mineTab()
        click(main, R.id.tv_updatePassword)
        val upd = next(main, UpdatePwdActivity::class.java)
        codeFor(upd, phone)
        type(upd, R.id.et_pwd, "changed77")
        type(upd, R.id.et_pwd2, "changed77")
        click(upd, R.id.tv_submit)
        waitFor("changed") { upd.isFinishing }
        assertEquals(app.getString(R.string.update_success), toast())
        assertEquals("changed77", user(phone).password)
    }

    @Test
    fun logOutClearsTheSessionAndOpensLogin() {
        val (_, main) = mineTab()
        // Both values are set just before logout so that the test can see logout clear the ad user
        // id.
        AdSdk.getInstance().e_3 = "app"
        AdSdk.getInstance().setUserId("42")
        // Clicked without idling the looper: the mine tab's own user-info reply may still be on its
        // way, and would set the ad user id again when it lands.
        main.findViewById<View>(R.id.tv_logout).performClick()
        // Everything is checked right after the click with no looper idle. Removing the token,
        // clearing the ad user id and finishing all happen within the click.
        assertEquals("", getShared("token", ""))
        assertNull(AdSdk.getInstance().userId)
        assertTrue(main.isFinishing)
        next(main, LoginActivity::class.java)
    }

    @Test
    fun staleTokenTakesThe401PathToLogin() {
        // The server does not know this token, so the first authenticated request gets a 401. On
        // that path the app clears the token and starts LoginActivity.
        saveShared("token", "stale")
        start(MainActivity::class.java)
        waitFor("token cleared") { getShared("token", "").isEmpty() }
        // Read from the application's shadow, which records the start whatever context made it.
        assertEquals(LoginActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun errorCodesShowTheirMessages() {
        // Code -2000 shows the server_error string. Other codes use a generic text, so 500 shows
        // "error code: 500.".
        HttpHelper.error(ResponseData<Any>(false, null, ErrorData(-2000, "server error")))
        assertEquals(app.getString(R.string.server_error), toast())
        HttpHelper.error(ResponseData<Any>(false, null, ErrorData(500, "internal")))
        assertEquals("error code: 500.", toast())
        val login = start(LoginActivity::class.java)
        shadowOf(app).grantPermissions(storage)
        // The account exists but the password does not match, and the toast text comes from the
        // server's reply.
        submitLogin(login, account(), "wrong123")
        waitFor("refused") { toast() == "wrong mobile or password" }
    }

    @Test
    fun loginChecksItsFields() {
        val login = start(LoginActivity::class.java)
        // The empty form reports the phone first. Once a phone is typed, it reports the password.
        expect(login, R.id.btn_submit, R.string.input_phone)
        type(login, R.id.et_phone, "13800000000")
        expect(login, R.id.btn_submit, R.string.input_password)
        // Storage denied for good: the settings hint.
        type(login, R.id.et_password, "abc12345")
        click(login, R.id.btn_submit)
        val request = shadowOf(login).lastRequestedPermission
        // The request code comes from the activity's own last request, so the activity takes the
        // denial as the answer to that request.
        login.onRequestPermissionsResult(request.requestCode, arrayOf(storage), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.open_storage_first), toast())
    }

    /** Clicks the view and expects the message as the one new toast. */
    private fun expect(a: Activity, view: Int, message: Int) {
        // Clearing the toasts first keeps an earlier toast with the same text from passing the
        // check.
        ShadowToast.reset()
        click(a, view)
        assertEquals(app.getString(message), toast())
    }

    @Test
    fun registerChecksItsFieldsInOrder() {
        val reg = registerScreen(R.id.tv_register)
        val phone = newPhone()
        // get-code and submit both check the phone first.
        expect(reg, R.id.tv_getCode, R.string.input_phone)
        expect(reg, R.id.tv_submit, R.string.input_phone)
        type(reg, R.id.et_phone, phone)
        expect(reg, R.id.tv_submit, R.string.input_code)
        type(reg, R.id.et_code, "000000")
        expect(reg, R.id.tv_submit, R.string.input_password)
        type(reg, R.id.et_password, "12345678")
        // The all-digit "12345678" fails the password rule. "abc12345" passes that rule and then
        // fails only the check that the two password fields match.
        expect(reg, R.id.tv_submit, R.string.input_password_valid)
        type(reg, R.id.et_password, "abc12345")
        expect(reg, R.id.tv_submit, R.string.input_password_error)
        type(reg, R.id.et_password2, "abc12345")
        // With matching passwords, the invitation code is required on sign-up. The reset path
        // skips this check, since it hides the row.
        expect(reg, R.id.tv_submit, R.string.input_invitation_code)
        type(reg, R.id.et_invitation, "INVITE1")
        // The last local check is the terms box. Only after ticking it does submit reach the
        // server.
        expect(reg, R.id.tv_submit, R.string.input_register_tip)
        click(reg, R.id.cb_agree)
        shadowOf(app).grantPermissions(storage)
        click(reg, R.id.tv_submit)
        // "000000" is not the code the server issued, because get-code was never clicked. The
        // server rejects it and the account is not created.
        waitFor("wrong code") { toast() == "wrong SMS code" }
        assertNull(user(phone))
    }

    @Test
    fun passwordScreensCheckTheirFields() {
        val phone = "13800000000"
        // The phone comes in as an extra, as the mine tab passes it.
        val pay = start(PayPwdActivity::class.java, Intent(app, PayPwdActivity::class.java).putExtra("phone", phone))
        expect(pay, R.id.tv_submit, R.string.input_code)
        type(pay, R.id.et_code, "000000")
        expect(pay, R.id.tv_submit, R.string.input_new_password)
        type(pay, R.id.et_password, "123456")
        // "123456" is accepted as a pay password without the letters-and-digits rule and fails
        // only the match check. This screen asks for input_new_password where the register screen
        // asks for input_password.
        expect(pay, R.id.tv_submit, R.string.input_password_error)
        val upd = start(UpdatePwdActivity::class.java, Intent(app, UpdatePwdActivity::class.java).putExtra("phone", phone))
        expect(upd, R.id.tv_submit, R.string.input_code)
        type(upd, R.id.et_code, "000000")
        expect(upd, R.id.tv_submit, R.string.input_new_password)
        type(upd, R.id.et_pwd, "abcdefgh")
        // "abcdefgh" fails the same rule as "12345678" on the register screen, so the login
        // password needs both letters and digits.
        expect(upd, R.id.tv_submit, R.string.input_password_valid)
        type(upd, R.id.et_pwd, "abc12345")
        expect(upd, R.id.tv_submit, R.string.input_password_error)
        val unbind = start(UnbindActivity::class.java)
        expect(unbind, R.id.tv_getCode, R.string.input_phone)
        // The unbind screen has its own phone field, checked before the code on both buttons.
        expect(unbind, R.id.tv_submit, R.string.input_phone)
        type(unbind, R.id.et_phone, phone)
        expect(unbind, R.id.tv_submit, R.string.input_code)
        // Changing the login password from the mine tab needs a login.
        val main = start(MainActivity::class.java)
        click(main, R.id.rb_mine)
        // reset removed the token, so the mine tab refuses with error_logged instead of opening
        // UpdatePwdActivity.
        expect(main, R.id.tv_updatePassword, R.string.error_logged)
    }
}
