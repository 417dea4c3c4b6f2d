/*
 * Runs a web login inside a WebView and sends the user to the next screen based on the
 * authentication result. When the view is created, it wipes web storage, cache, history, SSL
 * choices and cookies. After the cookies are gone, it either authenticates at once with a userUID
 * navigation argument or loads the auth URL. The WebView client waits for a redirect to the end
 * URL, reads uidLogin and its expiry from the query, and passes them to the activity-scoped
 * UserViewModel. Observers on that model's event streams then chain the remaining steps until
 * navigation, and failures go through a main-thread Handler that shows an error dialog and
 * navigates up.
 */
package calvidex.it.ersalute.ui.login

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.model.fhir.UserInfos
import calvidex.it.ersalute.model.fse.UserFSE
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.utils.getAccountData
import calvidex.it.ersalute.utils.setData
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.fragment.navArgs

class LoginFragment: BaseFragment() {

    private var userAgent: String = ""

    /**
     * Activity-scoped and assigned only in onViewCreated, after the WebView clients are built, so
     * every use goes through a safe call.
     */
    var userViewModel: UserViewModel? = null

    private var retries: Int = 5
    /**
     * Every message sent here shows the same generic error dialog and navigates up, whatever the
     * message holds; nothing happens if the fragment has no context when it is handled.
     */
    private var mHandler: Handler? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Clears all WebView DOM and web SQL storage each time the view is inflated, so a new
        // login does not see stored data from an earlier session.
        WebStorage.getInstance().deleteAllData()
        return inflater.inflate(R.layout.login_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        retries = 5

        val wv = view.findViewById<WebView>(R.id.webView)
        // Together with the storage and cookie wipes, clearing cache, history and remembered SSL
        // decisions makes each visit start the login pages from a blank WebView.
        wv.clearCache(true)
        wv.clearHistory()
        wv.clearSslPreferences()

        // Pages may run scripts and use DOM storage, which the wipe above has emptied.
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true

        val cm = CookieManager.getInstance()

        userAgent = wv.settings.userAgentString

        val ctx = view.context

        // Bound to the main looper so the dialog and navigation run on the UI thread even if a
        // message is sent from a WebView callback thread.
        mHandler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                context?.let {
                    AlertDialog.Builder(it)
                        .setMessage("Si è verificato un errore")
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create().show()
                    // Called right after show(), so the fragment pops while the dialog is still on
                    // screen.
                    findNavController().navigateUp()
                }
            }
        }

        wv.webViewClient = object : WebViewClient() {
            // Reads the URL from the WebResourceRequest and applies the same prefix checks as the
            // url-string handler below.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val uri = request?.url
                if(request?.url.toString().startsWith("https://appregistry-posteid.mobile.poste.it/jod-login-schema/btcs/pid/access/v1/")){
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    return true
                }


                Log.i("URL ", "Uri is: ${uri}")
                return when {
                    uri.toString().startsWith(ctx.getString(R.string.url_fse_end)) -> {
                        val uidLogin: String? = uri?.getQueryParameter("uidLogin")
                        val uidLoginExpirationDate: String? = uri?.getQueryParameter("uidLoginExpirationDate")
                        val errorCode: String? = uri?.getQueryParameter("errorCode")
                        val errorMessage: String? = uri?.getQueryParameter("errorMessage")
                        if (errorCode != null) mHandler?.obtainMessage()?.sendToTarget()
                        uidLogin?.let {
                            userViewModel?.userUID?.postValue(it)
                            userViewModel?.authenticate(it)
                        } ?: run {
                            mHandler?.obtainMessage()?.sendToTarget()
                        }
                        uidLoginExpirationDate?.let {
                            userViewModel?.expiration = it
                        }
                        true
                    }
                    else -> super.shouldOverrideUrlLoading(view, request)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each page start raises the loading indicator, and the matching onPageFinished
                // lowers it.
                uiViewModel?.loadingState?.postValue(LoadingInfos(true, "Caricamento..."))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                uiViewModel?.loadingState?.postValue(LoadingInfos(false))
            }
        }

        // Second client assigned to the same WebView; WebView keeps only the last client set.
        wv.webViewClient = object : WebViewClient() {
            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                val uri = url?.let { Uri.parse(it) }
                // URLs with this fixed prefix are opened through ACTION_VIEW in a new task outside
                // the WebView, and returning true stops the WebView from loading them itself.
                if(url.toString().startsWith("https://appregistry-posteid.mobile.poste.it/jod-login-schema/btcs/pid/access/v1/")){
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    return true
                }

                Log.i("URL ", "Uri is: ${uri}")
                return when {
                    // Intercepts the redirect to the end URL. For example,
                    // "<url_fse_end>?uidLogin=abc&uidLoginExpirationDate=X" posts "abc" to
                    // userUID, calls authenticate("abc"), sets expiration to X and returns true,
                    // so the end page is never loaded.
                    uri.toString().startsWith(ctx.getString(R.string.url_fse_end)) -> {
                        val uidLogin: String? = uri?.getQueryParameter("uidLogin")
                        val uidLoginExpirationDate: String? = uri?.getQueryParameter("uidLoginExpirationDate")
                        val errorCode: String? = uri?.getQueryParameter("errorCode")
                        val errorMessage: String? = uri?.getQueryParameter("errorMessage")
                        // Any errorCode query parameter triggers the error dialog, whatever its
                        // value.
                        if (errorCode != null) mHandler?.obtainMessage()?.sendToTarget()
                        uidLogin?.let {
                            userViewModel?.userUID?.postValue(it)
                            userViewModel?.authenticate(it)
                        } ?: run {
                            // Without uidLogin, authentication cannot start, so the error path
                            // runs.
                            mHandler?.obtainMessage()?.sendToTarget()
                        }
                        uidLoginExpirationDate?.let {
                            userViewModel?.expiration = it
                        }
                        // Returning true consumes the redirect, and any other URL falls through to
                        // default WebView handling.
                        true
                    }
                    else -> super.shouldOverrideUrlLoading(view, url)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                uiViewModel?.loadingState?.postValue(LoadingInfos(true, "Caricamento..."))
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                uiViewModel?.loadingState?.postValue(LoadingInfos(false))
            }
        }

        // Scoped to the activity, so the same UserViewModel and its state are shared with other
        // fragments of that activity and outlive this fragment's view.
        userViewModel = ViewModelProvider(requireActivity(), AndroidViewModelFactory()).get(UserViewModel::class.java).also { model ->
            model.authorizationState.observe(viewLifecycleOwner) { event ->
                if( event.isPending() ) {
                    // Marked complete before handling, so the error branches that navigate away
                    // still leave the event consumed.
                    event.complete()
                    val payload = event.value.payload
                    if( payload != null ) {
                        when( payload.useCase ) {
                            UserFSE.UseCase.NOT_REGISTERED -> {
                                // An unregistered user starts registration, and the outcome
                                // arrives on beginRegisterState.
                                model.beginRegister(payload.codiceFiscale)
                            }
                            UserFSE.UseCase.CONSENT_NOT_SET -> {
                                // If no authorization token is available, nothing is requested and
                                // the flow stops here.
                                model.getAuthorizationToken()?.let {
                                    // The profile result arrives on profileState, which leads to
                                    // the consent screen.
                                    userViewModel?.getUserProfile(it, payload.codiceFiscale)
                                }
                            }
                            UserFSE.UseCase.CONSENT_NOT_GIVEN, UserFSE.UseCase.SUCCESS -> {
                                model.getAuthorizationToken()?.let {
                                    val cf = payload.codiceFiscale
                                    val parameters: LoginFragmentArgs by navArgs()
                                    // Usa il userUID passato come argomento, se presente
                                    val userUID = parameters.userUID ?: model.userUID.value
                                    // Falls back to the expiry stored under "uidExpiration" in
                                    // account data when the redirect gave none, for example when
                                    // authentication started from the userUID argument.
                                    val uidExpiration = model.expiration ?: activity?.let { act ->
                                        getAccountData(act, "uidExpiration")
                                    }
                                    // Saves the account before fetching the user, and the fetched
                                    // user arrives on userState.
                                    model.addUserAccount(cf, it, userUID, uidExpiration)
                                    model.getUser(it, payload.codiceFiscale)
                                }
                            }
                            else -> {
                                view.context?.let {
                                    // Stores null under "authorization" before showing the error
                                    // and leaving.
                                    setData(it, "authorization", null)
                                }
                                AlertDialog.Builder(view.context)
                                    .setMessage("Si è verificato un errore")
                                    .setPositiveButton("Ok") { dialog, _ ->
                                        dialog.dismiss()
                                    }
                                    .show()
                                findNavController().navigateUp()
                            }
                        }
                    } else {
                        // A pending event with no payload is treated as an error, the same way as
                        // an unknown use case.
                        view.context?.let {
                            setData(it, "authorization", null)
                        }
                        AlertDialog.Builder(view.context)
                            .setMessage("Si è verificato un errore")
                            .setPositiveButton("Ok") { dialog, _ ->
                                dialog.dismiss()
                            }
                            .show()
                        findNavController().navigateUp()
                    }
                }
            }

            model.userState.observe(viewLifecycleOwner) { event ->
                if( event.isPending() ) {
                    val value = event.value
                    // The same value fills both userFHIR and master.
                    uiViewModel?.setSelectedUser(UserInfos(userFHIR = value, master = value))
                    uiViewModel?.setCurrentSelectedUser(UserInfos(userFHIR = value, master = value))
                    // Navigation waits for the assisted users, and only their event moves the user
                    // on to home.
                    userViewModel?.getAssistedUsers()
                    event.complete()
                }
            }

            model.assistedUserState.observe(viewLifecycleOwner) { event ->
                if( event.isPending() ) {
                    val value = event.value
                    // Fills only the assisted-users part of the selection, next to the user set
                    // from userState.
                    uiViewModel?.setSelectedUser(assistiti = value)
                    uiViewModel?.setCurrentSelectedUser(assistiti = value)
                    findNavController().navigate(LoginFragmentDirections.actionLoginFragmentToHomeFragment())
                    event.complete()
                }
            }

            model.profileState.observe(viewLifecycleOwner) { event ->
                if( event.isPending() ) {
                    // Popping up to loginFragment inclusively removes the login screen from the
                    // back stack, so Back from the consent screen does not return here.
                    findNavController().navigate(LoginFragmentDirections.actionLoginFragmentToGiveConsentFragment(), NavOptions.Builder().setPopUpTo(R.id.loginFragment, true).build())
                    event.complete()
                }
            }

            model.beginRegisterState.observe(viewLifecycleOwner) { event ->
                if( event.isPending() ) {
                    event.complete()
                    // Registration that could not begin sends the user back instead of forward.
                    if( event.value.success ) {
                        findNavController().navigate(LoginFragmentDirections.actionLoginFragmentToRegisterUserFragment(), NavOptions.Builder().setPopUpTo(R.id.loginFragment, true).build())
                    }
                    else {
                        findNavController().navigateUp()
                    }
                }
            }
        }

        // Loading or authenticating waits for this callback, so the login page starts only after
        // the old cookies are removed.
        cm.removeAllCookies { success ->
            val args: LoginFragmentArgs by navArgs()
            // A userUID passed as a navigation argument skips the web login and authenticates
            // directly.
            args.userUID?.let { uid ->
                userViewModel?.userUID?.postValue(uid)

                // Because let {} yields Unit, authStarted is non-null only when userViewModel exists
                // and authenticate returns a non-null value; then the login page is not loaded.
                val authStarted = userViewModel?.authenticate(uid)?.let {}

                if (authStarted != null) {
                    return@removeAllCookies
                }
            }

            // Reached when no userUID argument was given, or when authStarted is null.
            wv.loadUrl(ctx.getString(R.string.url_fse_auth))
        }

    }
}
