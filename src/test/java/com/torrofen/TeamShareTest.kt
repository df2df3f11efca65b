/*
 * Tests the team and share screens reached from MainActivity, using helpers from MarketBase. team
 * builds an inviter and invitees that signed up with its share code, then logs the inviter back in
 * so the screens show the inviter's team. openTeam taps the team link and waits for a started
 * activity before taking it. Saved QR images are read back from external storage and decoded with
 * ZXing, then compared with the user's share_qrcode_str.
 */
package com.torrofen

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.torrofen.bean.BannerInfo
import com.torrofen.ext.saveShared
import com.torrofen.http.apiService
import com.torrofen.views.activity.ShareActivity
import com.torrofen.views.activity.TeamActivity
import com.zhpan.bannerview.BannerViewPager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import javax.imageio.ImageIO

/** Team and share screens; native graphics, so that the saved QR images hold real pixels. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TeamShareTest : MarketBase() {

    /** An inviter with invitees signed up by its share code, each named and with its ad tasks; the inviter logged in. */
    private fun team(vararg tasks: Int): List<String> {
        // newUser logs in each account it makes, so the inviter's token is kept before the
        // invitees replace it.
        val inviter = newUser()
        val inviterToken = token
        val code = user(inviter).shareCode
        // Invitee i is named N followed by i and gets tasks[i] ad tasks; team(1, 0) makes N0 with
        // one task and N1 with none.
        val invitees = tasks.mapIndexed { i, n ->
            newUser(code, n).also { call(apiService.changeUserInfo("N$i", "1")) }
        }
        // Restores the inviter's login; the list holds the inviter first, then the invitees in
        // creation order.
        saveShared("token", inviterToken)
        return listOf(inviter) + invitees
    }

    private fun openTeam(): TeamActivity {
        val main = main()
        click(main, R.id.tv_toTeam)
        // peekNextStartedActivity leaves the start in place, so next can still take it and check
        // that it is TeamActivity.
        until("team info") { shadowOf(main).peekNextStartedActivity() != null }
        return next(main, TeamActivity::class.java)
    }

    private fun names(team: TeamActivity) = (0 until list(team).adapter!!.itemCount).map { text(row(team, it), R.id.tv_nickName) }

    /** The QR code in the newest image saved under torrofen/qr, which also carries the red invitation code label. */
    private fun savedQr(): String {
        // Takes the file whose name sorts last; a missing folder makes listFiles return null and
        // fails here.
        val file = File(Environment.getExternalStorageDirectory(), "torrofen/qr").listFiles()!!.maxByOrNull { it.name }!!
        val img = ImageIO.read(file)
        val px = img.getRGB(0, 0, img.width, img.height, null, 0, img.width)
        // Counts strongly red pixels in the 0xRRGGBB values (red above 200, green below 120, blue
        // below 80); more than 100 of them means the red label was drawn.
        assertTrue(px.count { (it shr 16 and 255) > 200 && (it shr 8 and 255) < 120 && (it and 255) < 80 } > 100)
        // The multi reader's finder reads every code here; the plain reader misses about one in two hundred.
        return QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(img.width, img.height, px))))[0].text
    }

    @Test
    fun teamShowsInfoAndInviteesCopiesDownloadsAndCalls() {
        // Unpacks the inviter, N0 with one task, and N1 with none, whose mobile is dialled later.
        val (inviter, _, idle) = team(1, 0)
        val team = openTeam()
        val code = user(inviter).shareCode
        assertEquals(code, text(team, R.id.tv_shareCode))
        assertEquals("2", text(team, R.id.tv_exp))
        until("invitees") { list(team).adapter?.itemCount == 2 }
        assertEquals(listOf("N0", "N1"), names(team))
        // Row 0 is N0, whose one task shows as activity 1.
        assertEquals("1", text(row(team, 0), R.id.tv_userActivity))

        click(team, R.id.tv_copy)
        val clip = team.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text)

        row(team, 1).findViewById<View>(R.id.iv_call).performClick()
        val dial = shadowOf(team).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:$idle", dial.data.toString())

        // The download writes to external storage, so storage is marked mounted and the write
        // permission granted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(team, R.id.tv_download)
        until("saved") { toast() == app.getString(R.string.share_code_download) }
        assertEquals(App.userInfo!!.share_qrcode_str, savedQr())
        assertTrue(App.userInfo!!.share_qrcode_str!!.endsWith(code))
    }

    @Test
    fun shareBannerSavesTheQrCode() {
        val m = newUser()
        val main = main()
        val banner = main.findViewById<BannerViewPager<BannerInfo>>(R.id.banner)
        until("banners") { banner.data.size == 2 }
        // Finds the banner whose jump_type is "2" by its data, whatever its position, and moves to
        // it without smooth scrolling.
        val page = banner.data.indexOfFirst { it.jump_type == "2" }
        banner.viewPager.setCurrentItem(page, false)
        // Measured and laid out so that the pager's RecyclerView creates the view holder that is
        // clicked.
        banner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY))
        banner.layout(0, 0, 1080, 400)
        (banner.viewPager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(page)!!.itemView.performClick()
        val share = next(main, ShareActivity::class.java)
        until("qr shown") { share.findViewById<ImageView>(R.id.iv_qr).drawable != null }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        click(share, R.id.btn_save)
        until("saved") { share.isFinishing }
        assertTrue(toast()!!.startsWith("QR code saved to "))
        assertEquals(App.userInfo!!.share_qrcode_str, savedQr())
        assertTrue(App.userInfo!!.share_qrcode_str!!.endsWith(user(m).shareCode))
    }

    @Test
    fun inviteesSortByActivityAndTimeAndPage() {
        // Eleven invitees, N0 to N10; N2 has two tasks, N6 one and the rest none.
        team(0, 0, 2, 0, 0, 0, 1, 0, 0, 0, 0)
        val team = openTeam()
        until("first page") { list(team).adapter?.itemCount == 10 }
        // The first page of 10 puts N2 and N6, the most active, first, then the rest from N10
        // down. N0 comes alone on the second page.
        assertEquals(listOf("N2", "N6", "N10", "N9", "N8", "N7", "N5", "N4", "N3", "N1"), names(team))
        loadMore(team)
        until("second page") { list(team).adapter?.itemCount == 11 }
        assertEquals("N0", names(team)[10])
        settle(team)
        click(team, R.id.rg_active)
        // After rg_active the list starts at N10, and the second page ends with N6 and then N2.
        until("activity up") { list(team).adapter?.itemCount == 10 && names(team)[0] == "N10" }
        loadMore(team)
        until("second page") { list(team).adapter?.itemCount == 11 }
        assertEquals(listOf("N6", "N2"), names(team).takeLast(2))
        settle(team)
        click(team, R.id.rg_time)
        // After rg_time the list starts at N0, and the first four are N0, N1, N3 and N4.
        until("time up") { names(team)[0] == "N0" }
        assertEquals(listOf("N0", "N1", "N3", "N4"), names(team).take(4))
    }
}
