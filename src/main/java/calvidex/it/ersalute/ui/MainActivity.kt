/*
 * Hosts the app's single navigation graph and drives the shared chrome around it: toolbar, bottom
 * navigation, inner step bar, loading overlay and error handling. A destination listener sets
 * which bars are visible for each screen, and observers on the activity-scoped UIViewModel let
 * fragments set titles, toolbar actions, step buttons and navigation requests without touching
 * views themselves. Event-style values such as navigation requests, header tokens and errors are
 * handled only while isPending() and then marked with complete(). Back presses go first to the
 * current BaseFragment, and camera or barcode results from onActivityResult are passed to the
 * serological-test and detection view models.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.monitoring.DetectionViewModel
import calvidex.it.ersalute.ui.monitoring.SerologicalTestViewModel
import calvidex.it.ersalute.utils.REQUEST_PICTURE
import calvidex.it.ersalute.utils.getAccount
import calvidex.it.ersalute.utils.isLogged
import calvidex.it.ersalute.utils.setData
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.Navigation
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.integration.android.IntentIntegrator

import java.io.ByteArrayOutputStream

class MainActivity : AppCompatActivity() {
    /**
     * Built lazily with the activity as owner, so the provider returns the same instance for this
     * activity across configuration changes; it is first touched only in onActivityResult.
     */
    private val serologicalTestViewModel: SerologicalTestViewModel by lazy {
        ViewModelProvider(this, AndroidViewModelFactory())[SerologicalTestViewModel::class.java]
    }
    private val detectionViewModel: DetectionViewModel by lazy {
        ViewModelProvider(this, AndroidViewModelFactory())[DetectionViewModel::class.java]
    }

    /**
     * First touched at the loadingState observer in onCreate, which is where this view model is
     * created.
     */
    private val uiViewModel: UIViewModel by lazy {
        ViewModelProvider(this, AndroidViewModelFactory())[UIViewModel::class.java]
    }
    /**
     * Assigned in onCreate; the observer set up in onCreateView uses it only when LiveData
     * delivers a value, which happens once the activity is started, after this assignment.
     */
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Screenshots are blocked on every build except staging
        if (getString(R.string.app_id) != "StagingVendor") {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }

        // The nav host container is the NavHostFragment that getCurrentFragment also looks up by
        // this id.
        navController = Navigation.findNavController(this, R.id.navigation_view)
        findViewById<BottomNavigationView>(R.id.bottomNavigationView).setupWithNavController(navController)

        // homeFragment, splashFragment, loginFragment and the else branch leave toolbar_back_icon
        // untouched, so its state there is whatever showHomeAsBack last set.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                R.id.homeFragment -> {
                    findViewById<View>(R.id.toolbar).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.VISIBLE
                }

                R.id.giveConsentHomeFragment, R.id.giveConsentProfileFragment -> {
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.toolbar_back_icon).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.GONE
                }
                R.id.fseFragment -> {
                    findViewById<ImageView>(R.id.toolbar_back_icon).visibility = View.GONE
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.VISIBLE
                }
                R.id.privacyFragment -> {
                    findViewById<ImageView>(R.id.toolbar_back_icon).visibility = View.GONE
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.GONE
                }

                R.id.reservationFragment -> {
                    findViewById<ImageView>(R.id.toolbar_back_icon).visibility = View.GONE
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.VISIBLE
                }

                R.id.splashFragment -> {
                    findViewById<View>(R.id.toolbar).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.GONE
                }

                R.id.settingsFragment -> {
                    findViewById<ImageView>(R.id.toolbar_back_icon).visibility = View.GONE
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.VISIBLE
                }

                R.id.loginFragment -> {
                    findViewById<View>(R.id.toolbar).visibility = View.GONE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.GONE
                }

                else -> {
                    findViewById<View>(R.id.toolbar).visibility = View.VISIBLE
                    findViewById<BottomNavigationView>(R.id.bottomNavigationView).visibility =
                        View.GONE
                }
            }
        }

        // The same loadingState value is read in onBackPressed to ignore back while loading is
        // shown.
        uiViewModel.loadingState.observe(this@MainActivity) { data ->
            findViewById<Group>(R.id.loading).visibility = if (data.loading) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.textProgress).text = data.description
        }

        with(uiViewModel) {
            navigationInnerBottomBarState.observe(this@MainActivity) {
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).visibility = if (it) View.VISIBLE else View.GONE
            }
            // A null lambda disables the next button; each new value replaces the click listener,
            // so only the latest lambda runs.
            innerNextButtonState.observe(this@MainActivity) { click ->
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).findViewById<AppCompatButton>(R.id.button_step_next).isEnabled = click != null
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).findViewById<AppCompatButton>(R.id.button_step_next).setOnSingleClickListener {
                    click?.invoke()
                }
            }
            innerNextButtonTitle.observe(this@MainActivity) {
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).findViewById<AppCompatButton>(R.id.button_step_next).text = it
            }

            // Only the nullness of the value matters here: the click always goes through this
            // activity's onBackPressed, so a visible loader or a fragment's own back handling
            // still apply.
            innerPrevButtonState.observe(this@MainActivity) {
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).findViewById<AppCompatButton>(R.id.button_step_prev).isEnabled = it != null
                findViewById<ConstraintLayout>(R.id.innerBottomNavigation).findViewById<AppCompatButton>(R.id.button_step_prev).setOnSingleClickListener {
                    onBackPressed()
                }
            }

            titleState.observe(this@MainActivity) {
                findViewById<TextView>(R.id.toolbar_title).text = it
            }

            // Back and close icons both navigate up the same way; only their visibility differs,
            // set by showHomeAsBack and showHomeAsClose.
            findViewById<ImageView>(R.id.toolbar_back_icon).setOnSingleClickListener {
                navController.navigateUp()
            }

            findViewById<ImageView>(R.id.toolbar_close_icon).setOnSingleClickListener {
                navController.navigateUp()
            }

            backAction.observe(this@MainActivity) {
                if (it.isPending()) {
                    navController.navigateUp()
                    it.complete()
                }
            }

            // true goes to the reservations list, false to home; popping up to the same
            // destination inclusively removes any existing copy first, so repeated requests don't
            // pile copies of it on the back stack.
            navigateAction.observe(this@MainActivity) {
                if (it.isPending()) {
                    if (it.value) {
                        navController.navigate(R.id.yourReservationsFragment, null, NavOptions.Builder()
                            .setPopUpTo(R.id.yourReservationsFragment, true)
                            .build()
                        )
                    } else {
                        navController.navigate(R.id.homeFragment, null, NavOptions.Builder()
                            .setPopUpTo(R.id.homeFragment, true)
                            .build()
                        )
                    }
                    it.complete()
                }
            }

            backToParent.observe(this@MainActivity) {
                if (it.isPending()) {
                    // Notifies the view model before leaving, the same call onBackPressed makes
                    // when a fragment reports it handled back.
                    uiViewModel.triggerUpNavigation()
                    navController.navigateUp()
                    it.complete()
                }
            }

            showHomeAsBack.observe(this@MainActivity) {
                findViewById<ImageView>(R.id.toolbar_back_icon).visibility = if (it) View.VISIBLE else View.GONE
            }

            showHomeAsClose.observe(this@MainActivity) {
                findViewById<ImageView>(R.id.toolbar_close_icon).visibility = if (it) View.VISIBLE else View.GONE
            }
            // Each toolbar action icon is shown only while its lambda is non-null; see setAction.
            uploadAction.observe(this@MainActivity) {
                findViewById<ImageView>(R.id.toolbar_upload_icon).setAction(it)
            }

            filterAction.observe(this@MainActivity) {
                findViewById<ImageView>(R.id.toolbar_filter_icon).setAction(it)
            }
            favoriteAction.observe(this@MainActivity) {
                findViewById<ImageView>(R.id.toolbar_favorite_icon).setAction(it)
            }
            favoriteIconToggle.observe(this@MainActivity) {
                // false shows the empty star and true the full one.
                if (!it) {
                    findViewById<ImageView>(R.id.toolbar_favorite_icon).setImageDrawable(resources.getDrawable(R.drawable.red_star_empty))
                } else {
                    findViewById<ImageView>(R.id.toolbar_favorite_icon).setImageDrawable(resources.getDrawable(R.drawable.red_star_full))
                }
            }
            userAction.observe(this@MainActivity) {
                // A null action hides the user icon with INVISIBLE rather than GONE, so it keeps
                // its space in the toolbar.
                if (it!= null) {
                    findViewById<TextView>(R.id.toolbar_user_icon).setUserAction(it)
                    findViewById<TextView>(R.id.toolbar_user_icon).visibility = View.VISIBLE
                } else {
                    findViewById<TextView>(R.id.toolbar_user_icon).visibility = View.INVISIBLE
                }
            }


            // Logging out clears the stored "authorization" value and the selected user; the same
            // two steps run on a 401/403 error in onCreateView.
            loggedState.observe(this@MainActivity) { isLogged ->
                if (!isLogged) {
                    setData(this@MainActivity, "authorization", null)
                    uiViewModel.resetSelectedUser()
                }
            }


            // Runs after the loggedState observer is registered, seeding it from stored login
            // state so that observer fires with it once the activity starts.
            this.setLoggedState(isLogged(this@MainActivity))

            headerState.observe(this@MainActivity) { token ->
                if (token.isPending()) {
                    val value = token.value
                    // A token is stored only while an account exists and the token is non-null;
                    // either way the event is completed.
                    if (getAccount(this@MainActivity) != null && value != null) {
                        setData(this@MainActivity, "authorization", value)
                    }
                    token.complete()
                }
            }
        }
    }



    /**
     * Registers the error observer with the activity as lifecycle owner whenever a view with a
     * parent is inflated; the super call still does the actual inflation.
     */
    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        if (parent != null) {
            uiViewModel.errorState.observe(this@MainActivity) {
                if (it.isPending()) {
                    it.complete()
                    // Authorization errors drop the stored token and send the user back to login
                    if (it.value.code == "403" || it.value.code == "401" || it.value.issue?.firstOrNull()?.code == "403" || it.value.issue?.firstOrNull()?.code == "401") {
                        setData(this@MainActivity, "authorization", null)
                        uiViewModel.resetSelectedUser()
                        Snackbar
                                .make(
                                        findViewById<ConstraintLayout>(R.id.activity_root),
                                        "Effettuare nuovamente l'accesso",
                                        Snackbar.LENGTH_LONG
                                )
                                .show()
                        // Pops up to and including chooseLoginFragment before navigating there.
                        navController.navigate(R.id.chooseLoginFragment, null, NavOptions.Builder()
                            .setPopUpTo(R.id.chooseLoginFragment, true)
                            .build())
                        it.complete()
                    } else {
                        // Every other error code goes to the shared error dialog.
                        showErrorDialog()
                    }
                }

            }
        }
        return super.onCreateView(parent, name, context, attrs)
    }

    /**
     * Visibility follows whether an action is present, and the listener is replaced on every call,
     * so a later null action both hides the view and makes a click do nothing.
     */
    private fun View.setAction(action: (()->Unit)?) {
        this.visibility = if (action != null) View.VISIBLE else View.GONE
        setOnSingleClickListener {
            action?.invoke()
        }
    }

    /**
     * Unlike setAction this leaves visibility to the caller, which the userAction observer sets
     * itself.
     */
    private fun View.setUserAction(action: (()->Unit)?) {
        this.setOnSingleClickListener {
            action?.invoke()
        }
    }

    // Prefers the fragment hosted by a nested NavHostFragment, falling back to the top-level one
    private fun getCurrentFragment(): BaseFragment? {
        val topFragment = (supportFragmentManager.findFragmentById(R.id.navigation_view) as? NavHostFragment)
            ?.childFragmentManager
            ?.fragments
            ?.firstOrNull() as? BaseFragment
        // E.g. if the top-level fragment hosts its own NavHostFragment, the first fragment inside
        // that one is returned; if either cast fails, topFragment, possibly null, is returned.
        return ((topFragment
            ?.childFragmentManager
            ?.fragments
            ?.firstOrNull() as? NavHostFragment)
            ?.childFragmentManager
            ?.fragments
            ?.firstOrNull() as? BaseFragment)
            ?: topFragment
    }

    /**
     * The "dialog" tag lookup keeps a second error dialog from stacking while one is shown; show()
     * is what commits the transaction, so when a dialog exists the transaction is simply left
     * uncommitted.
     */
    private fun showErrorDialog() {
        supportFragmentManager.beginTransaction().apply {
            val prev: Fragment? = supportFragmentManager.findFragmentByTag("dialog")

            if (prev == null) {
                val errorDialog = ErrorDialogFragment()
                errorDialog.show(this, "dialog")
            }
        }
    }

    /**
     * While loadingState reports loading, back is swallowed completely.
     */
    override fun onBackPressed() {
        uiViewModel.loadingState.value?.let {
            if (it.loading) {
                return
            }
        }
        // A true result triggers up navigation in the view model without calling super, false
        // falls back to the default behaviour, and a null result does neither; since apply returns
        // the non-null fragment, the elvis default runs only when no BaseFragment is found.
        getCurrentFragment()?.apply {
            val handled = onBackPressed()
            if (handled == false) {
                super.onBackPressed()
            } else if (handled == true) {
                uiViewModel?.triggerUpNavigation()
            }
        }?:super.onBackPressed()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful REQUEST_PICTURE result reads the "data" extra bitmap; a cancelled
        // picture request falls through to the barcode parser.
        if (requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK) {
            val extras = data?.extras
            var imageBitmap = extras?.get("data") as Bitmap
            val stream = ByteArrayOutputStream()

            // The image is scaled to 640x480 before it reaches serologicalTestViewModel.
            imageBitmap = imageBitmap.getResizedBitmap(640, 480)
            imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            serologicalTestViewModel.setImage(imageBitmap)
        } else {
            // parseActivityResult returns null for request codes that aren't its scan, and
            // contents is null when the scan was cancelled, so setScan runs only with a real scan
            // and its format name.
            val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
            if (result != null) {
                result.contents?.let {
                    detectionViewModel.setScan(result.formatName, it)
                }
            }
        }
        // Always forwarded, so fragments still receive results this activity also handled.
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Scales each axis on its own with no aspect ratio kept: a 1280x960 bitmap gets factors 0.5
     * and 0.5, giving 640x480, while a 480x640 one gets 1.333 and 0.75, also giving 640x480 but
     * stretched.
     */
    private fun Bitmap.getResizedBitmap(newWidth: Int, newHeight: Int) : Bitmap {
        val width = width
        val height = height
        val matrix = Matrix()
        val resizedBitmap: Bitmap
        matrix.postScale(newWidth.toFloat() / width, newHeight.toFloat() / height)
        // filter is false, so scaling uses nearest-neighbour sampling rather than bilinear
        // filtering.
        resizedBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, false)
        return resizedBitmap
    }
}
