/*
 * Base class for step screens shown inside an inner NavHostFragment. It tells BaseFragment to show
 * a close icon and the inner bottom bar, and it sends the next and previous button actions and the
 * next button title to uiViewModel.
 */
package calvidex.it.ersalute.ui.steps

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

abstract class InnerStep : BaseFragment() {

    override fun showHomeAsBack()= false

    override fun showHomeAsClose() = true

    override fun hasToShowInnerBottomBar() = true

    /**
     * Returns null when there is no parent fragment or the parent is not a NavHostFragment. Only
     * the direct parent is checked.
     */
    fun findInnerNavController(): NavController? {
        val innerNavHost =  parentFragment as? NavHostFragment
        return innerNavHost?.navController
    }

    /**
     * Set inner Next Button Action
     */
    open fun setNextButtonAction(onClickListener: (()->Unit)?)
    {
        if (onClickListener != null) {
            // The listener is wrapped in a new lambda, so uiViewModel keeps a reference to that
            // wrapper rather than the caller's function.
            uiViewModel?.setInnerNextButtonState {
                onClickListener.invoke()
            }
        }
        else
        {
            // A null listener clears the action. Every setter does nothing when uiViewModel
            // returns null.
            uiViewModel?.setInnerNextButtonState(null)
        }
    }

    /**
     * Set inner Prev Button Action
     */
    open fun setPrevButtonAction(onClickListener: (()->Unit)?)
    {
        if (onClickListener != null) {
            uiViewModel?.setInnerPrevButtonState {
                onClickListener.invoke()
            }
        }
        else
        {
            uiViewModel?.setInnerPrevButtonState(null)
        }
    }


    /**
     * Set inner Next Button Title
     */
    open fun setNextButtonTitle(title: String? = null)
    {
        // With no title, or an explicit null, the button falls back to the next_label resource.
        // Nothing stores the previous title.
        if (title != null) {
            uiViewModel?.setInnerNextButtonTitle(title)
        }
        else
        {
            // getString reads resources through the fragment's context, so this branch throws if
            // the fragment is not attached.
            uiViewModel?.setInnerNextButtonTitle(getString(R.string.next_label))
        }
    }

}
