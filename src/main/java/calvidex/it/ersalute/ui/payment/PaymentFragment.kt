/*
 * Shows a payment web page inside a WebView and, when a reservation is passed in, opens it with
 * query parameters taken from that reservation and the selected user. onCreateView inflates a
 * generic WebView layout. onViewCreated clears the cache and cookies, enables JavaScript and
 * attaches a client that reports page loading to the shared view model's loadingState. Without a
 * reservation or its disponibilita, the bare url_pay address is loaded.
 */
package calvidex.it.ersalute.ui.payment

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.ui.BaseFragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.navigation.fragment.navArgs

import org.hl7.fhir.instance.model.Coding

class PaymentFragment :  BaseFragment() {


    override fun getToolbarTitle(): String {
        return getString(R.string.payment)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_webview_generic, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val web = view.findViewById<WebView>(R.id.webView)
        web.clearCache(true)
        android.webkit.CookieManager.getInstance().removeAllCookies {
        }
        val webSettings = web.settings
        webSettings.javaScriptEnabled = true
        // onPageStarted posts a true LoadingInfos and onPageFinished posts a false one, so the
        // loading indicator follows each page navigation.
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                uiViewModel?.loadingState?.postValue(LoadingInfos(true))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                view?.clearCache(true)
                uiViewModel?.loadingState?.postValue(LoadingInfos(false))
            }
        }

        // The arguments are read lazily through navArgs, so the reservation comes from the Bundle
        // the fragment was navigated with.
        val args: PaymentFragmentArgs by navArgs()
        val reservation = args.reservation

        // Pre-fill the payment page with the user's tax code, the payment code of the reservation and the e-mail
        reservation?.disponibilita?.let {
            var url = getString(R.string.url_pay) +"?"+ "codiceFiscale="+uiViewModel?.peekSelectedUserId()
            // Takes the first extension whose url matches and reads its code only if the value is
            // a Coding; otherwise the safe-call chain yields null.
            url += "&codiceDocumento=" + (it.extension?.firstOrNull { it.url =="http://progetto-sole.it/fhir/codice_incasso"}?.value as? Coding)?.code
            url += "&w_page=1"
            url += "&email="+Uri.encode(uiViewModel?.peekSelectedUser()?.getUserMail().orEmpty(), "@")
            web.loadUrl(url)
        } ?: run {
            web.loadUrl(getString(R.string.url_pay))
        }

    }

    private fun interceptPayment(uri: String, headers: Map<String, String>){


    }

}
