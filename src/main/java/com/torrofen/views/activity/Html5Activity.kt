package com.torrofen.views.activity

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.torrofen.R

/**
 * Shows the web page of the "url" extra, following its links inside the page.
 */
class Html5Activity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_html5)
        findViewById<WebView>(R.id.web_view).apply {
            webViewClient = WebViewClient()
            intent.getStringExtra("url")?.let { loadUrl(it) }
        }
    }
}
