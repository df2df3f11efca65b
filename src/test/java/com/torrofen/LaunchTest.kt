/*
 * Checks how the app starts from the launcher: MainActivity shows its four navigation tabs with
 * home checked and only HomeFragment visible. The user is fetched only when a token has been
 * saved.
 */
package com.torrofen

import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import com.torrofen.views.activity.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LaunchTest : AppTest() {

    fun launch(): MainActivity {
        // Built from the package manager, so the `!!` fails the test when the manifest declares no
        // launcher entry.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return start(MainActivity::class.java, intent.addCategory(Intent.CATEGORY_LAUNCHER))
    }

    @Test
    fun launcherShowsFourTabsWithHomeShown() {
        val main = launch()
        val tabs = main.findViewById<RadioGroup>(R.id.rg_navigation)
        assertEquals(listOf(R.id.rb_home, R.id.rb_shop, R.id.rb_heyue, R.id.rb_mine),
            (0 until tabs.childCount).map { tabs.getChildAt(it) }.filterIsInstance<RadioButton>().map { it.id })
        assertEquals(R.id.rb_home, tabs.checkedRadioButtonId)
        // Only fragments with a view that are not hidden count. The other tabs may already be
        // added, but hidden.
        val shown = main.supportFragmentManager.fragments.filter { it.view != null && !it.isHidden }
        assertEquals(listOf("HomeFragment"), shown.map { it.javaClass.simpleName })
        assertTrue(main.findViewById<View>(R.id.banner).isShown)
        // No token saved: no user is requested.
        assertNull(App.userInfo)
    }

    @Test
    fun savedTokenLoadsTheUser() {
        // The token is saved before launch, so App's interceptor sends it and MainActivity fetches
        // this account's user.
        logIn("13800000000")
        launch()
        waitFor("user info") { App.userInfo != null }
        assertEquals("13800000000", App.userInfo?.mobile)
    }
}
