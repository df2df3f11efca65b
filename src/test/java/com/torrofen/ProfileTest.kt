/*
 * Drives the mine, home and shop tabs of MainActivity, and the screens they open, under
 * Robolectric against the server the base class exposes as server. The checks look at views,
 * toasts, started intents and the server's recorded state. A test usually starts logged out
 * (reset), makes a logged-in account with newUser, starts MainActivity and switches tabs with tab,
 * which runs pending main-looper work so the fragment's view exists before lookups. Child screens
 * come from next, and their results go back through finishWithResult so the caller's refresh runs.
 * Area pickers, banners and form validation each have a helper that simulates the taps those
 * widgets need.
 */
package com.torrofen

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.torrofen.bean.BannerInfo
import com.torrofen.ext.deleteShared
import com.torrofen.http.apiService
import com.torrofen.utils.UploadFileUtil
import com.torrofen.views.activity.ApplyPartnerActivity
import com.torrofen.views.activity.BindIdActivity
import com.torrofen.views.activity.EditActivity
import com.torrofen.views.activity.Html5Activity
import com.torrofen.views.activity.LoginActivity
import com.torrofen.views.activity.MainActivity
import com.torrofen.views.activity.PointMarketActivity
import com.torrofen.views.activity.ShareActivity
import com.torrofen.views.fragments.HomeFragment
import com.torrofen.views.fragments.MineFragment
import com.torrofen.views.fragments.ShopFragment
import com.zhpan.bannerview.BannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import okio.Sink
import okio.buffer

/** Jobs 7-12, 24 and 27: the mine, home and shop tabs and the screens they open. */
class ProfileTest : AppTest() {

    /**
     * Runs before each test so no user or token carries over; without it, a test expecting the
     * logged-out screens would see the previous test's login.
     */
    @Before
    fun reset() {
        App.userInfo = null
        deleteShared("token")
    }

    /** Registers and logs in a new user (its token saved), returning its mobile. */
    private fun newUser(): String = account().also { logIn(it) }


    private fun main(): MainActivity = start(MainActivity::class.java)

    /**
     * Clicks the tab's radio button and idles the main looper so the fragment switch is carried
     * out. It returns the root view of the one attached fragment of type F; single() throws if
     * there is none or more than one, so a tab switch that did not happen fails here.
     */
    private inline fun <reified F : Fragment> tab(main: MainActivity, tab: Int): View {
        main.findViewById<RadioButton>(tab).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return main.supportFragmentManager.fragments.filterIsInstance<F>().single().requireView()
    }

    /**
     * Reads a TextView's text as a String; a wrong id makes findViewById return null, and the call
     * then throws rather than returning an empty string.
     */
    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /** Picks provinces/cities/areas at the given indices in the area picker, then OK; returns the offered provinces. */
    private fun pickArea(vararg at: Int): List<String> {
        // The picker is a dialog shown after the tap, so its wheels can only be read once the
        // latest dialog is showing.
        waitFor("area picker") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val decor = ShadowDialog.getLatestDialog().window!!.decorView
        // The first wheel, tagged options1, holds the provinces, and its values are captured as
        // offered.
        val provinces = decor.findViewWithTag<NumberPicker>("options1").displayedValues.toList()
        // Wheel i + 1 gets index at[i], so pickArea(1, 1, 1) sets options1, options2 and options3
        // each to 1. Only as many wheels are touched as indices are given, as in pickArea(0, 2).
        at.forEachIndexed { i, v ->
            val p = decor.findViewWithTag<NumberPicker>("options${i + 1}")
            val old = p.value
            p.value = v
            // Setting value in code does not notify the listener, so the listener is called by
            // hand with the old and new index; the picker then reacts as it would to a user scroll
            // before the next wheel is set.
            shadowOf(p).onValueChangeListener.onValueChange(p, old, v)
        }
        // Confirms the choice; the chosen names end up in the field that opened the picker, as the
        // later text checks show.
        decor.findViewWithTag<Button>("submit").performClick()
        return provinces
    }

    private fun banner(root: View) = root.findViewById<BannerViewPager<BannerInfo>>(R.id.banner)

    private fun clickBanner(root: View, i: Int) {
        val banner = banner(root)
        // Clicks are only possible once the banner has its data.
        waitFor("banners") { banner.data.isNotEmpty() }
        banner.currentItem = i
        // Under Robolectric the banner has no size until it is measured and laid out exactly.
        // Without that, the RecyclerView inside its pager has no view holders, and
        // findViewHolderForAdapterPosition returns null.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        banner.layout(0, 0, 1000, 400)
        (banner.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(i)!!.itemView.performClick()
    }

    /** Taps submit before each typing step and once after the last, collecting the toasts. */
    private fun toastsWhileFilling(a: Activity, submit: Int, vararg steps: Pair<Int, String>): List<String?> =
        steps.map { (id, text) -> click(a, submit); toast().also { type(a, id, text) } } + run { click(a, submit); toast() }

    /**
     * Asserts the child is finishing, then hands its result code and intent to main as the reply
     * to main's next pending for-result start. This makes main's result handling run as after a
     * real finish. If main started nothing for a result, started is null and the call fails.
     */
    private fun finishWithResult(main: MainActivity, child: Activity) {
        assertTrue(child.isFinishing)
        val started = shadowOf(main).nextStartedActivityForResult
        shadowOf(main).receiveResult(started.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
    }

    /**
     * Ten ad tasks through the API raise points, activity and level before the tab opens.
     */
    @Test
    fun mineTabShowsTheUserTipsAndBanners() {
        val phone = newUser()
        var done = 0
        // Ten ad tasks give 100.00 points and 10.00 activity, which is level V1 (level_id "2").
        repeat(10) { apiService.tasks("ad-$it").observeForever { r -> if (r.success == true) done++ } }
        // observeForever needs no lifecycle owner; each success adds one, and the test goes on
        // once all ten have succeeded.
        waitFor("tasks") { done == 10 }
        val main = main()
        val mine = tab<MineFragment>(main, R.id.rb_mine)
        // Waiting for the points value, not just any text, ensures the tab shows the state after
        // all ten tasks.
        waitFor("user") { text(mine, R.id.tv_integral) == "100.00" }
        // The nickname is User plus the mobile's last four digits, so 13912345678 would give
        // User5678. The task count reads 10/10 for the ten tasks done.
        assertEquals(listOf("User" + phone.takeLast(4), "ID: $phone", "Not certified", "10.00", "0", "10/10"),
            listOf(R.id.tv_nickName, R.id.tv_no, R.id.cb_register, R.id.tv_activity, R.id.tv_contract, R.id.tv_task)
                .map { text(mine, it) })
        // The level icon comes from the user's level; level V1 is drawn from the mipmap level_1.
        assertEquals(R.mipmap.level_1, shadowOf(mine.findViewById<ImageView>(R.id.iv_level).drawable).createdFromResId)
        assertTrue(mine.findViewById<View>(R.id.rl_num).isShown)
        assertFalse(mine.findViewById<View>(R.id.rl_notLogged).isShown)
        waitFor("tips") { text(mine, R.id.tv_tips).startsWith("Welcome to Torrofen") }
        assertTrue(mine.findViewById<View>(R.id.tv_tips).isShown)
        // On the mine tab, banner index 1 opens sharing, with a plain start, not one for a result.
        clickBanner(mine, 1)
        assertEquals(listOf("Bind your ID card", "Share your code"), banner(mine).data.map { it.name })
        assertEquals(ShareActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    /**
     * With no user, the bind-ID link only toasts, and the mine tab shows its not-logged block.
     */
    @Test
    fun loggedOutUserIsSentToLogIn() {
        val main = main()
        val home = tab<HomeFragment>(main, R.id.rb_home)
        home.findViewById<View>(R.id.tv_bindId).performClick()
        assertEquals("Please log in first", toast())
        val mine = tab<MineFragment>(main, R.id.rb_mine)
        assertTrue(mine.findViewById<View>(R.id.rl_notLogged).isShown)
        assertFalse(mine.findViewById<View>(R.id.rl_logged).isShown)
        mine.findViewById<View>(R.id.btn_login).performClick()
        // Login is started for a result, so the tab can refresh when it returns.
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component?.className)
    }

    @Test
    fun homeShowsTipsAndBannersThatOpenBindIdOrShare() {
        newUser()
        val main = main()
        val home = tab<HomeFragment>(main, R.id.rb_home)
        waitFor("tips") { text(home, R.id.tv_tips).startsWith("Welcome to Torrofen") }
        assertTrue(home.findViewById<View>(R.id.rl_tips).isShown)
        // Home's banners differ from mine's. Index 0 is certification, which opens BindIdActivity
        // for an uncertified user, and index 1 opens sharing.
        clickBanner(home, 0)
        assertEquals(listOf("Get certified", "Invite friends"), banner(home).data.map { it.name })
        assertEquals(BindIdActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        clickBanner(home, 1)
        assertEquals(ShareActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun newbieGuideOpensTheGuidePage() {
        val main = main()
        val home = tab<HomeFragment>(main, R.id.rb_home)
        // The tips text arrives with the basic-info reply; the guide link is tapped only after it
        // is shown.
        waitFor("basic info") { text(home, R.id.tv_tips).isNotEmpty() }
        home.findViewById<View>(R.id.tv_newer).performClick()
        val page = next(main, Html5Activity::class.java)
        // The guide page sits beside the API root: the base URL minus its trailing api/, plus
        // guide.html.
        assertEquals(server.baseUrl().removeSuffix("api/") + "guide.html",
            shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)
    }

    @Test
    fun editProfileUploadsTheAvatarAndSaves() {
        val phone = newUser()
        val main = main()
        val mine = tab<MineFragment>(main, R.id.rb_mine)
        waitFor("user") { text(mine, R.id.tv_nickName).isNotEmpty() }
        mine.findViewById<View>(R.id.tv_nickName).performClick()
        val edit = next(main, EditActivity::class.java)
        assertEquals("User" + phone.takeLast(4), text(edit.window.decorView, R.id.et_nickname))
        // A real 4×4 PNG in the app cache serves as the picked file; its bytes are later compared
        // with what the server stored.
        val png = File(app.cacheDir, "pick.png")
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        click(edit, R.id.iv_avatar)
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // No gallery runs in the test, so the picker's reply is fed by hand as a file Uri with
        // RESULT_OK.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        val avatar = edit.findViewById<ImageView>(R.id.iv_avatar)
        // The avatar counts as uploaded once its drawable no longer comes from the default
        // mine_avatar resource.
        waitFor("uploaded avatar shown") { avatar.drawable != null && shadowOf(avatar.drawable).createdFromResId != R.mipmap.mine_avatar }
        type(edit, R.id.et_nickname, "Zed")
        // Choosing female is saved as sex "2".
        click(edit, R.id.rb_female)
        click(edit, R.id.btn_save)
        waitFor("saved") { edit.isFinishing }
        // Reads the newest stored file under the server state's lock, so the read does not overlap
        // the server thread's writes.
        val (fileId, upload) = synchronized(server.state()) { server.state().files.entries.last().toPair() }
        val u = user(phone)!!
        // The saved avatar is the file's URL on the server: the base without api/, then files/ and
        // the file id.
        assertEquals(listOf("Zed", "2", server.baseUrl().removeSuffix("api/") + "files/$fileId"), listOf(u.nickname, u.sex, u.avatar))
        assertTrue(png.readBytes().contentEquals(upload.bytes))
        // Returning the result to main makes the mine tab reload, so the new nickname shows there.
        finishWithResult(main, edit)
        waitFor("refreshed") { text(mine, R.id.tv_nickName) == "Zed" }
    }

    @Test
    fun uploadBodyWrittenAgainGoesToTheNewSink() {
        // OkHttp writes the body again, to a new sink, when it retries after a dropped connection.
        val body = UploadFileUtil.ProgressRequestBody(byteArrayOf(1, 2, 3).toRequestBody())
        // Each writeTo gets a fresh Buffer, and both must hold all 3 bytes; the progress wrapper
        // must write into the sink it is given each time, not one it kept from an earlier call.
        val (first, second) = Buffer() to Buffer()
        body.writeTo((first as Sink).buffer())
        body.writeTo((second as Sink).buffer())
        assertEquals(listOf(3L, 3L), listOf(first.size, second.size))
    }

    @Test
    fun editProfileRefusesAnEmptyOrLongNickname() {
        newUser()
        val main = main()
        val mine = tab<MineFragment>(main, R.id.rb_mine)
        waitFor("user") { text(mine, R.id.tv_nickName).isNotEmpty() }
        mine.findViewById<View>(R.id.iv_avatar).performClick()
        val edit = next(main, EditActivity::class.java)
        // An empty nickname is refused at once. A 21-character one is refused asynchronously, so
        // that toast is awaited, and the screen stays open.
        type(edit, R.id.et_nickname, "")
        click(edit, R.id.btn_save)
        assertEquals("Please enter a nickname", toast())
        type(edit, R.id.et_nickname, "N".repeat(21))
        click(edit, R.id.btn_save)
        waitFor("refusal") { toast() == "the nickname is too long" }
        assertFalse(edit.isFinishing)
    }

    @Test
    fun bindIdCardCertifiesTheUser() {
        val phone = newUser()
        val main = main()
        val home = tab<HomeFragment>(main, R.id.rb_home)
        // The bind-ID link is tapped only once the user has loaded into App.userInfo.
        waitFor("user") { App.userInfo != null }
        home.findViewById<View>(R.id.tv_bindId).performClick()
        val bind = next(main, BindIdActivity::class.java)
        type(bind, R.id.et_realName, "Zhang San")
        type(bind, R.id.et_id, "33020319900101123X")
        click(bind, R.id.tv_area)
        // Picks the second province, city and district; the first wheel offers the two provinces
        // listed.
        assertEquals(listOf("广东省", "浙江省"), pickArea(1, 1, 1))
        assertEquals("浙江省宁波市江北区", text(bind.window.decorView, R.id.tv_area))
        // The first submit with valid fields shows the payment block; the second submit sends the
        // binding.
        click(bind, R.id.tv_submit)
        assertTrue(bind.findViewById<View>(R.id.ll_pay).isShown)
        click(bind, R.id.tv_submit)
        waitFor("certified") { bind.findViewById<View>(R.id.ll_success).isShown }
        // The server's record must hold the certified flag "1", the name, the ID number and the
        // three area names chosen.
        val u = user(phone)!!
        assertEquals(listOf("1", "Zhang San", "33020319900101123X", "浙江省", "宁波市", "江北区"),
            listOf(u.isRegister, u.realName, u.idCard, u.provinceName, u.cityName, u.areaName))
        // A third submit, on the success screen, sets RESULT_OK and finishes, which lets home
        // refresh through finishWithResult.
        click(bind, R.id.tv_submit)
        assertEquals(Activity.RESULT_OK, shadowOf(bind).resultCode)
        finishWithResult(main, bind)
        waitFor("home certified") { home.findViewById<View>(R.id.iv_right).isShown }
        assertEquals("浙江省宁波市江北区", text(home, R.id.tv_address))
        val mine = tab<MineFragment>(main, R.id.rb_mine)
        assertTrue(mine.findViewById<CheckBox>(R.id.cb_register).isChecked)
        // The mine tab shows city then district, each followed by a space.
        assertEquals(listOf("Certified", "宁波市 江北区 "), listOf(text(mine, R.id.cb_register), text(mine, R.id.tv_address)))
    }

    @Test
    fun certifiedUserIsNotSentToBindAgain() {
        newUser()
        var done = false
        // Binding through the API directly makes the user certified before any screen opens.
        apiService.bindIdCard("Wang Wu", "440106199001011234", "440000", "440300", "440305")
            .observeForever { done = it.success == true }
        waitFor("bound") { done }
        val main = main()
        val home = tab<HomeFragment>(main, R.id.rb_home)
        waitFor("user") { home.findViewById<View>(R.id.iv_right).isShown }
        // The three ways to reach binding: the home link, home banner 0 and mine banner 0.
        val taps = listOf({ home.findViewById<View>(R.id.tv_bindId).performClick() }, { clickBanner(home, 0) },
            { clickBanner(tab<MineFragment>(main, R.id.rb_mine), 0) })
        // ShadowToast.reset before each tap makes toast() return that tap's toast, not an earlier
        // one.
        assertEquals(List(3) { "You are already certified" }, taps.map { ShadowToast.reset(); it(); toast() })
        // Drains every start recorded on main; generateSequence ends at the first null, and none
        // of the starts may be BindIdActivity.
        assertFalse(generateSequence { shadowOf(main).nextStartedActivity }.any { it.component?.className == BindIdActivity::class.java.name })
    }

    @Test
    fun bindIdChecksNameIdAndArea() {
        val bind = start(BindIdActivity::class.java)
        // Three steps give four submits and four toasts: no name, no ID, a 17-character ID, then
        // no area once the 18-character ID is in.
        assertEquals(listOf("Please enter your real name", "Please enter your ID card number",
            "The ID card number must have 18 characters", "Please select your area"),
            toastsWhileFilling(bind, R.id.tv_submit, R.id.et_realName to "Zhang San",
                R.id.et_id to "33020319900101123", R.id.et_id to "33020319900101123X"))
        assertTrue(bind.findViewById<View>(R.id.ll_realName).isShown)
        // A city with no districts.
        click(bind, R.id.tv_area)
        // Only the province and city wheels are set, and this city has no districts, so the area
        // text ends at the city.
        pickArea(0, 2)
        assertEquals("广东省东莞市", text(bind.window.decorView, R.id.tv_area))
    }

    @Test
    fun applyPartnerSendsTheFormAndShowsTheReply() {
        val phone = newUser()
        val main = main()
        tab<HomeFragment>(main, R.id.rb_home).findViewById<View>(R.id.tv_toShare).performClick()
        val apply = next(main, ApplyPartnerActivity::class.java)
        type(apply, R.id.et_apply_name, "Li Si")
        type(apply, R.id.et_apply_id, "440106199001011234")
        type(apply, R.id.et_apply_phone, "13912345678")
        type(apply, R.id.et_apply_wx, "lisi_wx")
        click(apply, R.id.tv_apply_area)
        assertEquals(listOf("广东省", "浙江省"), pickArea(1, 0, 1))
        // Changing the area reopens the picker with the same areas.
        click(apply, R.id.tv_apply_area)
        // A second pick with (0, 1, 0) replaces the first; the sent address is built from this
        // later choice.
        assertEquals(listOf("广东省", "浙江省"), pickArea(0, 1, 0))
        click(apply, R.id.tv_submit)
        waitFor("reply") { apply.isFinishing }
        assertEquals("Application received, we will contact you at 13912345678", toast())
        val sent = synchronized(server.state()) { server.state().applications.last() }
        // The ID number goes out as car_number, the area as one joined string, and uid is the
        // user's id as text.
        assertEquals(mapOf("name" to "Li Si", "car_number" to "440106199001011234", "phone" to "13912345678",
            "wx_number" to "lisi_wx", "address" to "广东省深圳市福田区", "uid" to user(phone)!!.id.toString()), sent)
    }

    @Test
    fun applyPartnerChecksEachFieldAndShowsTheServersRefusal() {
        newUser()
        val apply = start(ApplyPartnerActivity::class.java)
        // Six steps give seven toasts. Each pair of ID or phone steps first enters a value of the
        // wrong length, then one of the right length.
        assertEquals(listOf("Please enter your name", "Please enter your ID card number",
            "The ID card number must have 18 characters", "Please enter your phone number",
            "The phone number must have 11 digits", "Please enter your WeChat ID",
            "Please select the area you apply for"),
            toastsWhileFilling(apply, R.id.tv_submit, R.id.et_apply_name to "Li Si",
                R.id.et_apply_id to "44010619900101123", R.id.et_apply_id to "440106199001011234",
                R.id.et_apply_phone to "1391234567", R.id.et_apply_phone to "23912345678", R.id.et_apply_wx to "lisi_wx"))
        click(apply, R.id.tv_apply_area)
        pickArea(0, 2)
        assertEquals("广东省东莞市", text(apply.window.decorView, R.id.tv_apply_area))
        // Counted before submitting, to show that the refused submit stores no application.
        val count = synchronized(server.state()) { server.state().applications.size }
        click(apply, R.id.tv_submit)
        // The phone 23912345678 passes the form's checks; the refusal arrives afterwards, the form
        // stays open and nothing is stored.
        waitFor("refusal") { toast() == "please enter a valid 11-digit mobile number" }
        assertFalse(apply.isFinishing)
        assertEquals(count, synchronized(server.state()) { server.state().applications.size })
    }

    @Test
    fun markShowsItsTips() {
        val main = main()
        tab<HomeFragment>(main, R.id.rb_home).findViewById<View>(R.id.tv_toMark).performClick()
        assertEquals("Marks are coming soon", toast())
    }

    @Test
    fun shopTabOpensThePointMarket() {
        val main = main()
        val shop = tab<ShopFragment>(main, R.id.rb_shop)
        assertTrue(shop.isShown)
        shop.findViewById<View>(R.id.btn_point_market).performClick()
        // next checks that the next started activity is PointMarketActivity.
        next(main, PointMarketActivity::class.java)
    }
}
