/*
 * Shows the privacy notice page in a WebView with JavaScript enabled, after clearing the WebView
 * cache and all cookies. The page events drive the shared loading indicator: it is turned on when
 * a page starts and off when it finishes. Because uiViewModel may be null, the indicator is then
 * left untouched.
 */
package calvidex.it.ersalute.ui.onBoarding

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.BaseFragment

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

class PrivacyWebViewFragment : BaseFragment() {
    /**
     * A fixed page address; nothing in this class changes it.
     */
    private var START_URI : String ="https://privacy.example/informativa"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_webview_generic, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = view.findViewById<WebView>(R.id.webView)
        webView.clearCache(true)
        // Cookie removal runs asynchronously, and the empty callback ignores its result.
        CookieManager.getInstance().removeAllCookies { }
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // postValue hands the value to the main thread, so observers receive it later, not
                // during this call.
                uiViewModel?.loadingState?.postValue(LoadingInfos(true))

            }

            override fun onPageFinished(view: WebView?, url: String?){
                super.onPageFinished(view, url)
                // The cache is cleared again after each page, so no copy of the page remains.
                view?.clearCache(true)
                //disabilito loading
                uiViewModel?.loadingState?.postValue(LoadingInfos(false))

            }
        }
        webView.loadUrl(START_URI)
    }
}
