/*
 * Binds a login row so that a tap on its login button or anywhere on the row runs the same action,
 * each through setOnSingleClickListener.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

class LoginViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun onBind(action: () -> Unit) {

        itemView.findViewById<MaterialButton>(R.id.login_button)
            .setOnSingleClickListener {

                action()
            }

        itemView.setOnSingleClickListener {

            action()
        }
    }
}
