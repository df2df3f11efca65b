/*
 * Runs the points screens against the test server. MarketBase creates a logged-in account for each
 * test through the app's API: it registers, logs in, sets pay password 123456 and runs ad tasks
 * for points. MarketTest then drives the contract tab, point market, rebate, exchange and activity
 * screens, and checks both the views and the server record from user(). The asserts fix the
 * numbers: each ad task gives 10 points, the newcomer contract costs 10, and logs page by ten
 * rows. Some screens refresh on a delay, so until also advances the main looper's clock.
 */
package com.torrofen

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mob.adsdk.AdSdk
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.torrofen.adapter.ContractAdapter
import com.torrofen.ext.deleteShared
import com.torrofen.http.apiService
import com.torrofen.views.activity.ActActivity
import com.torrofen.views.activity.MainActivity
import com.torrofen.views.activity.PointMarketActivity
import com.torrofen.views.activity.PwdDialogActivity
import com.torrofen.views.activity.RebateActivity
import com.torrofen.views.activity.RebateExchangeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.math.BigDecimal
import java.time.Duration

/** Helpers of the market tests: a fresh account per test made through the app's own API calls. */
abstract class MarketBase : AppTest() {
    /**
     * The token of the account that newUser last logged in.
     */
    lateinit var token: String

    @Before
    fun reset() {
        App.userInfo = null
        App.isInitAd = false
        AdSdk.getInstance().e_3 = null
        deleteShared("token")
    }

    /** Signs up with the invitation code, logs in (token saved), sets pay password 123456, earns points by ad tasks. */
    fun newUser(invite: String = "INVITE1", tasks: Int = 0): String {
        val m = account(invite)
        token = logIn(m)
        // The code sent here is the one changePayPassword checks on the next line.
        call(apiService.sendSms(m, "2"))
        assertEquals(true, call(apiService.changePayPassword(m, "123456", sms(m))).success)
        // Each call must succeed. With tasks = 2 the balance is 20 points, which the later asserts
        // start from.
        repeat(tasks) { assertEquals(true, call(apiService.tasks("rv1")).success) }
        return m
    }

    /** waitFor that also lets the main looper's clock run, for delayed refreshes. */
    fun until(what: String, cond: () -> Boolean) =
        waitFor(what) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); cond() }

    /**
     * RefreshState.None means no pull-to-refresh or load-more is running, so the list holds its
     * final rows.
     */
    fun settle(a: Activity) = until("list settled") { a.findViewById<SmartRefreshLayout>(R.id.rl_list).state == RefreshState.None }

    /** Pulls up for the next page once the list is at rest, as a user would; false when the list can't load more. */
    fun loadMore(a: Activity): Boolean {
        settle(a)
        // autoLoadMore reports false when the layout does not start a load, which the tests expect
        // once the last page is shown.
        return a.findViewById<SmartRefreshLayout>(R.id.rl_list).autoLoadMore()
    }

    fun list(a: Activity) = a.findViewById<RecyclerView>(R.id.rv_list)

    fun row(a: Activity, i: Int): View {
        val rv = list(a)
        // Laid out at 1080 by 20000 pixels, so every row gets a view holder. Without a layout,
        // findViewHolderForAdapterPosition returns null and the `!!` fails.
        rv.measure(0, 0); rv.layout(0, 0, 1080, 20000)
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /** The launched app with its user loaded, its storage permission request dismissed. */
    fun main(): MainActivity = start(MainActivity::class.java).also { m ->
        until("user") { App.userInfo != null }
        // Pops the start already queued on the activity, so later next or child calls see only
        // starts the test itself triggers.
        shadowOf(m).nextStartedActivity
    }

    /** Starts the child the activity asked for, keeping the intent to hand its result back. */
    fun <A : Activity> child(from: Activity, type: Class<A>): Pair<A, Intent> {
        // Peeked, not popped. next still needs to pop the same intent, and the caller keeps it to
        // pass to receiveResult.
        val intent = shadowOf(from).peekNextStartedActivity()
        return next(from, type) to intent
    }
}

class MarketTest : MarketBase() {

    /**
     * Waits for the tab to be enabled before clicking. It then waits for the row count and for the
     * list to settle, so rows are read from a finished load.
     */
    private fun heyue(main: MainActivity, tab: Int, rows: Int) {
        until("tabs enabled") { main.findViewById<View>(tab).isEnabled }
        click(main, tab)
        until("$rows rows") { list(main).adapter?.itemCount == rows }
        settle(main)
    }

    @Test
    fun contractsTabShowsCatalogueCountsAndOwnContracts() {
        // 20 points from two tasks, and half are spent on contract "1" before the app opens.
        newUser(tasks = 2)
        call(apiService.contractsBuy("1", "123456"))
        val main = main()
        click(main, R.id.tv_toContract)
        // The adapter type is checked because rv_list shows other adapters on the ongoing and
        // ended tabs.
        until("catalogue") { list(main).adapter is ContractAdapter && list(main).adapter!!.itemCount == 4 }
        assertEquals("Newcomer contract", text(row(main, 0), R.id.tv_name))
        // The newcomer contract has one place, and this account has taken it.
        assertEquals("1/1", text(row(main, 0), R.id.tv_num))
        assertEquals("Ongoing (1)", text(main, R.id.rb_ing))
        assertEquals("Ended (0)", text(main, R.id.rb_end))
        heyue(main, R.id.rb_ing, 1)
        assertEquals("Newcomer contract", text(row(main, 0), R.id.tv_name))
        heyue(main, R.id.rb_end, 0)
    }

    @Test
    fun buyContractWithPayPasswordTakesItsCost() {
        // Two tasks give 20 points, and the newcomer contract costs 10.
        val m = newUser(tasks = 2)
        val main = main()
        click(main, R.id.rb_heyue)
        until("catalogue") { list(main).adapter?.itemCount == 4 }
        row(main, 0).findViewById<View>(R.id.tv_pay_setting).performClick()
        val (pwd, intent) = child(main, PwdDialogActivity::class.java)
        assertEquals("Cost: 10 pt", text(pwd, R.id.tv_cost))
        type(pwd, R.id.et_pwd, "123456")
        // Typing the password is enough to submit the purchase; no button is clicked.
        until("bought") { pwd.isFinishing }
        assertEquals(app.getString(R.string.buy_success), toast())
        assertEquals(Activity.RESULT_OK, shadowOf(pwd).resultCode)
        // Handing RESULT_OK back makes MainActivity reload the user, which brings score_num down
        // to 10.00.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, null)
        until("user refreshed") { App.userInfo?.score_num == "10.00" }
        assertEquals("10.00", user(m).score.toPlainString())
        heyue(main, R.id.rb_ing, 1)
        assertEquals("Newcomer contract", text(row(main, 0), R.id.tv_name))
        click(main, R.id.rb_mine)
        until("mine balance") { text(main, R.id.tv_integral) == "10.00" }
        click(main, R.id.rl_rebate)
        val rebate = next(main, RebateActivity::class.java)
        // Three rows, newest first: the purchase at -10.00, then the two task rewards.
        until("rebate list") { list(rebate).adapter?.itemCount == 3 }
        assertEquals("10.00", text(rebate, R.id.tv_pointNum))
        assertEquals("-10.00", text(row(rebate, 0), R.id.tv_num))
    }

    @Test
    fun pointMarketBuysTheItemWithPayPassword() {
        // Sixty points, and 10.00 is left after the purchase, so the item costs 50.
        val m = newUser(tasks = 6)
        val main = main()
        click(main, R.id.tv_toPointMarket)
        val market = next(main, PointMarketActivity::class.java)
        // fl_1 becomes visible once the items have loaded.
        until("items") { market.findViewById<View>(R.id.fl_1).visibility == View.VISIBLE }
        assertEquals("Phone credit +5", text(market, R.id.tv_1))
        click(market, R.id.btn_buy)
        val pwd = next(market, PwdDialogActivity::class.java)
        type(pwd, R.id.et_pwd, "123456")
        until("bought") { pwd.isFinishing }
        assertEquals(app.getString(R.string.buy_success_2), toast())
        assertEquals("10.00", user(m).score.toPlainString())
    }

    @Test
    fun rebateShowsBalanceAndPagesTheLog() {
        newUser(tasks = 10)
        call(apiService.contractsBuy("1", "123456"))
        val main = main()
        click(main, R.id.rb_mine)
        click(main, R.id.tv_myRebate)
        val rebate = next(main, RebateActivity::class.java)
        // Ten tasks and one purchase make 11 rows. The first page holds ten, and the balance is
        // 100 - 10 = 90.00.
        until("first page") { list(rebate).adapter?.itemCount == 10 }
        assertEquals("90.00", text(rebate, R.id.tv_rebate))
        assertEquals("90.00", text(rebate, R.id.tv_pointNum))
        assertEquals("-10.00", text(row(rebate, 0), R.id.tv_num))
        loadMore(rebate)
        until("second page") { list(rebate).adapter?.itemCount == 11 }
        // Newest first: the purchase is row 0 and the oldest task reward is row 10, on the second
        // page.
        assertEquals("+10.00", text(row(rebate, 10), R.id.tv_num))
        // After 11 rows there is no third page, so no further load starts.
        assertFalse(loadMore(rebate))
    }

    @Test
    fun rebateExchangeTakesThePointsAndRefreshesTheList() {
        val m = newUser(tasks = 2)
        val main = main()
        click(main, R.id.rb_mine)
        click(main, R.id.rl_rebate)
        val rebate = next(main, RebateActivity::class.java)
        until("list") { list(rebate).adapter?.itemCount == 2 }
        click(rebate, R.id.tv_exchange)
        val (exchange, intent) = child(rebate, RebateExchangeActivity::class.java)
        // The exchange screen shows the whole balance, 20.00.
        assertEquals("20.00", text(exchange, R.id.tv_num))
        click(exchange, R.id.tv_submit)
        // An empty amount is refused with a toast and the screen stays open.
        assertEquals(app.getString(R.string.input_rebate_exchange), toast())
        assertFalse(exchange.isFinishing)
        type(exchange, R.id.et_num, "5")
        click(exchange, R.id.tv_submit)
        until("exchanged") { exchange.isFinishing }
        // The amount is shown with two decimals: "5" becomes "Exchanged 5.00 points".
        assertEquals("Exchanged 5.00 points", toast())
        shadowOf(rebate).receiveResult(intent, shadowOf(exchange).resultCode, null)
        // The returned result makes the rebate screen reload: two task rows plus the exchange, and
        // 20 - 5 = 15.00 left.
        until("refreshed") { list(rebate).adapter?.itemCount == 3 }
        assertEquals("-5.00", text(row(rebate, 0), R.id.tv_num))
        assertEquals("15.00", text(rebate, R.id.tv_pointNum))
        assertEquals("15.00", user(m).score.toPlainString())
    }

    @Test
    fun adTaskFromMineTabAndRebateScreenAddsPoints() {
        // No tasks yet, so the balance starts at 0.
        val m = newUser()
        val main = main()
        click(main, R.id.rb_mine)
        until("ad sdk") { App.isInitAd }
        click(main, R.id.rl_task)
        // The task count moves to 1/10 and the balance to 10.00 after one ad from the mine tab.
        until("task counted") { text(main, R.id.tv_task) == "1/10" }
        until("balance") { text(main, R.id.tv_integral) == "10.00" }
        click(main, R.id.rl_rebate)
        val rebate = next(main, RebateActivity::class.java)
        until("list") { list(rebate).adapter?.itemCount == 1 }
        click(rebate, R.id.tv_ad)
        until("second task") { list(rebate).adapter?.itemCount == 2 }
        until("balance") { text(rebate, R.id.tv_rebate) == "20.00" }
        // The rebate screen's own ad button adds a second reward row at the top, so the count
        // reaches 2 from the two screens together.
        assertEquals("Ad task reward", text(row(rebate, 0), R.id.tv_remark))
        assertEquals(2, user(m).taskDone)
    }

    @Test
    fun activityLogShowsBasicAndOtherTypes() {
        newUser(tasks = 2)
        call(apiService.contractsBuy("1", "123456"))
        val main = main()
        click(main, R.id.rb_mine)
        click(main, R.id.rl_activity)
        val act = next(main, ActActivity::class.java)
        // Each of the two tasks logs +1.00 under the basic type, for a total of 2.00.
        until("basic") { list(act).adapter?.itemCount == 2 }
        assertEquals("2.00", text(act, R.id.tv_val))
        assertEquals("2.00", text(act, R.id.tv_addVal))
        assertEquals("+1.00", text(row(act, 0), R.id.tv_num))
        until("types enabled") { act.findViewById<View>(R.id.rb_other).isEnabled }
        click(act, R.id.rb_other)
        until("other") { list(act).adapter?.itemCount == 1 }
        // The contract purchase is logged under the other type with a total of 1.00. tv_val
        // follows the selected type.
        assertEquals("Contract: Newcomer contract", text(row(act, 0), R.id.tv_remark))
        assertEquals("1.00", text(act, R.id.tv_val))
    }

    // Rules and branches the jobs above rest on.

    @Test
    fun ongoingListPagesByTenWithDailyProfit() {
        val m = newUser()
        // All eleven places cost 2860 points, more than a day's ad tasks give: the balance is set here.
        synchronized(server.state()) { user(m).score = BigDecimal("2860.00") }
        // Eleven places across the four catalogue ids: id 4 twice, id 3 three times, id 2 five
        // times and id 1 once.
        for (id in listOf("4", "4", "3", "3", "3", "2", "2", "2", "2", "2", "1")) {
            assertEquals(true, call(apiService.contractsBuy(id, "123456")).success)
        }
        val main = main()
        click(main, R.id.rb_heyue)
        until("catalogue") { list(main).adapter is ContractAdapter }
        assertEquals("Ongoing (11)", text(main, R.id.rb_ing))
        heyue(main, R.id.rb_ing, 10)
        // Rows come newest first. Row 0 is the newcomer contract (id 1) bought last, at 0.50 a
        // day, and row 6 is one of the id 3 places, at 7.50.
        assertEquals("0.50", text(row(main, 0), R.id.tv_dayProfit))
        assertEquals("7.50", text(row(main, 6), R.id.tv_dayProfit))
        loadMore(main)
        until("second page") { list(main).adapter?.itemCount == 11 }
        settle(main)
        // Row 10, alone on the second page, is the first place bought (id 4), named Gold contract,
        // at 25.00 a day.
        assertEquals("Gold contract", text(row(main, 10), R.id.tv_name))
        assertEquals("25.00", text(row(main, 10), R.id.tv_dayProfit))
        assertFalse(loadMore(main))
        // Switching to the whole catalogue and back reloads the ongoing list from its first page
        // of ten.
        heyue(main, R.id.rb_all, 4)
        heyue(main, R.id.rb_ing, 10)
    }

    @Test
    fun purchaseChecksWrongPasswordSmallBalanceTakenPlacesAndCancel() {
        newUser(tasks = 2)
        call(apiService.contractsBuy("1", "123456"))
        // The controller is kept so the test can pause and resume the activity later.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        until("user") { App.userInfo?.score_num == "10.00" }
        click(main, R.id.rb_heyue)
        until("catalogue") { list(main).adapter?.itemCount == 4 }
        // Newcomer's one place is taken, the others cost more than 10 points: no exchange button works.
        assertEquals(listOf(false, false, false, false), (0..3).map { row(main, it).findViewById<View>(R.id.tv_pay_setting).hasOnClickListeners() })
        // Clears the pending start so that child() sees only the dialog that buyContract opens.
        shadowOf(main).nextStartedActivity
        // Called directly because no row button can be clicked. Entry 1 is the second catalogue
        // contract.
        main.buyContract((list(main).adapter as ContractAdapter).list[1])
        val (pwd, intent) = child(main, PwdDialogActivity::class.java)
        type(pwd, R.id.et_pwd, "654321")
        // A wrong password is refused by the server. The same dialog then takes the right one,
        // which reaches the balance check.
        until("wrong password") { toast() == "wrong pay password" }
        type(pwd, R.id.et_pwd, "123456")
        until("balance") { toast() == "insufficient points" }
        // Both refusals leave the dialog open.
        assertFalse(pwd.isFinishing)
        click(pwd, R.id.back)
        // A cancelled purchase skips the reload of the list on return, the next return reloads it.
        val shown = list(main).adapter
        controller.pause()
        shadowOf(main).receiveResult(intent, shadowOf(pwd).resultCode, null)
        controller.resume()
        // About 30 rounds of idling and sleeping give any reload reply time to land, so that the
        // identity check below would catch one.
        repeat(30) { until("idle") { true }; Thread.sleep(20) }
        // The same adapter instance is still attached, so the cancelled return did not reload the
        // list.
        assertTrue(shown === list(main).adapter)
        controller.pause().resume()
        // The next pause and resume does reload the list, and a new adapter replaces the old one.
        until("reloaded") { shown !== list(main).adapter }

        click(main, R.id.rb_home)
        click(main, R.id.tv_toPointMarket)
        val market = next(main, PointMarketActivity::class.java)
        until("items") { market.findViewById<View>(R.id.fl_1).visibility == View.VISIBLE }
        click(market, R.id.btn_buy)
        val shop = next(market, PwdDialogActivity::class.java)
        // The point market dialog refuses in the same order: first the password, then the balance.
        type(shop, R.id.et_pwd, "111111")
        until("wrong password") { toast() == "wrong pay password" }
        type(shop, R.id.et_pwd, "123456")
        until("balance") { toast() == "insufficient points" }
        assertFalse(shop.isFinishing)
    }

    @Test
    fun adTaskWaitsUntilTheAdSdkIsReady() {
        val m = newUser()
        // Opened without MainActivity, and reset has set isInitAd to false, so the ad SDK is not
        // ready at the first click.
        val rebate = start(RebateActivity::class.java)
        click(rebate, R.id.tv_ad)
        // The click only shows task_init_failed, and the server counts no task.
        assertEquals(app.getString(R.string.task_init_failed), toast())
        until("ad sdk") { App.isInitAd }
        assertEquals(0, user(m).taskDone)
        click(rebate, R.id.tv_ad)
        // Once the SDK is ready, the same button runs the task and adds the first reward row.
        until("task") { list(rebate).adapter?.itemCount == 1 }
        assertEquals(1, user(m).taskDone)
    }
}
