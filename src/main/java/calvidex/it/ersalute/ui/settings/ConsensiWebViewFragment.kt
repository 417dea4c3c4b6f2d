/*
 * Shows one fixed web page inside the generic WebView layout, starting from an emptied cache and
 * cookie store and with JavaScript turned on. A custom WebViewClient forwards each page start and
 * finish to the shared UI view model as loading on or off, so the loading indicator follows the
 * WebView.
 */
package calvidex.it.ersalute.ui.settings

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.BaseFragment
import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient

class ConsensiWebViewFragment : BaseFragment() {

    private val START_URI="https://help.provider.example/informativa-e-consenso-al-trattamento-dei-dati-personali-del-fse"

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_webview_generic, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<WebView>(R.id.webView).apply {
            // clear the WebView cache
            clearCache(true)

            // Cookie removal runs asynchronously and the empty callback ignores its result.
            CookieManager.getInstance().removeAllCookies {  }
            // support javascript calls
            settings.javaScriptEnabled = true

            webViewClient = object : WebViewClient() {

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    // postValue can be called from any thread; if uiViewModel is null, no loading
                    // state is reported.
                    uiViewModel?.loadingState?.postValue(LoadingInfos(true))
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // The cache is cleared again after every page, so nothing loaded here is kept
                    // between loads.
                    view?.clearCache(true)
                    uiViewModel?.loadingState?.postValue(LoadingInfos(false))
                }

            }
            // The load starts after the client is set, so the first page start already switches
            // loading on.
            loadUrl(START_URI)

        }
    }

}
