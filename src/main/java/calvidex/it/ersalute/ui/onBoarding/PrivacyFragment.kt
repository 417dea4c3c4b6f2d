/*
 * Privacy consent screen of onboarding. The next button is enabled only while the checkbox is
 * checked. Pressing it with the box checked saves true under "PRIVACY_FLAG" and navigates home;
 * SplashFragment reads that flag to skip this screen. A text button opens the privacy notice in a
 * web view.
 */
package calvidex.it.ersalute.ui.onBoarding

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.editPreferences
import calvidex.it.ersalute.utils.getSharedPreferences
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.fragment.findNavController

class PrivacyFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.privacy_policy_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The button starts out matching the checkbox, then each click on the box updates it.
        requireView().findViewById<AppCompatButton>(R.id.button_informativa_next).isEnabled =
            requireView().findViewById<CheckBox>(R.id.checkbox_informativa).isChecked
        requireView().findViewById<CheckBox>(R.id.checkbox_informativa).setOnSingleClickListener {
            requireView().findViewById<AppCompatButton>(R.id.button_informativa_next).isEnabled =
                (it as CheckBox).isChecked
        }

        // The box is cleared every time the view is created, so consent has to be given again.
        requireView().findViewById<CheckBox>(R.id.checkbox_informativa).isChecked = false

        requireView().findViewById<AppCompatButton>(R.id.button_informativa_next).setOnSingleClickListener {
            // Checked again here, so a click on the button counts only while the box is ticked.
            if (requireView().findViewById<CheckBox>(R.id.checkbox_informativa).isChecked) {
                // If the fragment has no activity, the flag is not saved, but navigation still
                // takes place.
                activity?.let {
                    it.getSharedPreferences()?.editPreferences(true,
                        "PRIVACY_FLAG"
                    )
                }
                // Uses the same action id that PrivacyFragmentDirections.goToHome wraps.
                findNavController().navigate(R.id.goToHome)
            }

        }

        requireView().findViewById<AppCompatButton>(R.id.text_checkbox_info).setOnSingleClickListener {
            findNavController().navigate(PrivacyFragmentDirections.actionPrivacyFragmentToPrivacyWebViewFragment())
        }
    }

    override fun showHomeAsBack(): Boolean = false

    override fun userAction(): (() -> Unit)? = null
}
