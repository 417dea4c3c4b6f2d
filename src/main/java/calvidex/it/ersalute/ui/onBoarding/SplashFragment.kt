/*
 * Picks the first screen. A logged-in user, or one who saved the privacy consent flag, goes home
 * after the "authorization" data is set to null. Anyone else goes to the privacy screen. With no
 * activity attached, nothing happens and the splash stays.
 */
package calvidex.it.ersalute.ui.onBoarding

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.utils.getPreferences
import calvidex.it.ersalute.utils.getSharedPreferences
import calvidex.it.ersalute.utils.isLogged
import calvidex.it.ersalute.utils.setData

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.navigation.findNavController

class SplashFragment : BaseFragment() {

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		return inflater.inflate(R.layout.splash_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		activity?.let {
			if(isLogged(it)){
				// Both home branches reset "authorization" before navigating; the privacy branch
				// leaves it unchanged.
				view.context?.setData("authorization",null)
				view.findNavController().navigate(SplashFragmentDirections.goToHome())

			}else if(it.getSharedPreferences().getPreferences("PRIVACY_FLAG")){
				view.context?.setData("authorization",null)
				view.findNavController().navigate(SplashFragmentDirections.goToHome())
			}else{
				view.findNavController().navigate(SplashFragmentDirections.goToPrivacy())
			}
		}
	}
}
