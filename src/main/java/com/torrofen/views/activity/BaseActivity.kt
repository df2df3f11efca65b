/*
 * Base activity whose back handler finishes the screen, and whose finish override closes the
 * keyboard after each finish.
 */
package com.torrofen.views.activity

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.torrofen.ext.closeKeyboard
import com.torrofen.ext.throttleFirst

abstract class BaseActivity : AppCompatActivity() {

  /**
   * 返回
   */
  fun back(v: View) {
    lifecycleScope.throttleFirst(v)
    finish()
  }

  override fun finish() {
    super.finish()
    closeKeyboard()
  }

}
