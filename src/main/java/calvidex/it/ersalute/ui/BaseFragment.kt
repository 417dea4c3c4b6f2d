/*
 * A base fragment that inflates a splash layout and pushes toolbar and bar settings into a
 * UIViewModel shared across the activity. onViewCreated fetches and clears that model and sets the
 * toolbar user icon. onActivityCreated then posts the results of the overridable hooks. That order
 * means the model exists before the hooks are posted. If the fragment has no activity, uiViewModel
 * stays null and every later call is skipped.
 */
package calvidex.it.ersalute.ui

import calvidex.it.ersalute.R
import calvidex.it.ersalute.interfaces.BackListener
import calvidex.it.ersalute.model.LoadingInfos
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders

open class BaseFragment : Fragment(), BackListener {

    var uiViewModel: UIViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.splash_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.apply {
            // The model is scoped to the activity, so each new fragment view clears state shared
            // with the activity and other fragments.
            uiViewModel = ViewModelProviders.of(this, AndroidViewModelFactory())
                .get(UIViewModel::class.java)
            uiViewModel?.clear()
            uiViewModel?.peekSelectedUser()?.apply {
                userFHIR?.apply {
                    // The initials show only when the selected user's userFHIR has an identifier.
                    if (this.hasIdentifier()) {
                        findViewById<TextView?>(R.id.toolbar_user_icon)?.visibility = View.VISIBLE
                        findViewById<TextView?>(R.id.toolbar_user_icon)?.text = getUserInitials()
                        // Returning here skips the hiding step below. Every other path, including
                        // no selected user or a null userFHIR, ends with the icon invisible.
                        return
                    }
                }
            }
            findViewById<TextView?>(R.id.toolbar_user_icon)?.visibility = View.INVISIBLE
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        uiViewModel?.showNavigationBottomBar(hasToShowBottomBar())
        uiViewModel?.showInnerNavigationBottomBar(hasToShowInnerBottomBar())
        uiViewModel?.setToolbarTitle(getToolbarTitle())
        // postValue delivers on the main thread later, and only the latest posted value reaches
        // observers.
        uiViewModel?.showHomeAsBack?.postValue(showHomeAsBack())
        uiViewModel?.showHomeAsClose?.postValue(showHomeAsClose())
        uiViewModel?.uploadAction?.postValue(uploadAction())
        uiViewModel?.filterAction?.postValue(filterAction())
        uiViewModel?.favoriteAction?.postValue(favoriteAction())
        uiViewModel?.userAction?.postValue(userAction())
    }

    open fun hasToShowBottomBar(): Boolean {
        return false
    }

    open fun hasToShowInnerBottomBar(): Boolean {
        return false
    }

    open fun getToolbarTitle(): String {
        return getString(R.string.app_name)
    }

    open fun showHomeAsBack(): Boolean {
        return true
    }

    open fun showHomeAsClose(): Boolean {
        return false
    }

    open fun uploadAction(): (() -> Unit)? {
        return null
    }

    open fun filterAction(): (() -> Unit)? {
        return null
    }

    open fun favoriteAction(): (() -> Unit)? {
        return null
    }
    /**
     * Unlike the other actions the default is not null but does nothing; null hides the user icon.
     */
    open fun userAction(): (() -> Unit)?  {
        return {}
    }

    override fun onBackPressed(): Boolean? {
        // Any back press posts a new LoadingInfos, whatever the current loading state.
        uiViewModel?.loadingState?.postValue(LoadingInfos(false))
        return false
    }
}
