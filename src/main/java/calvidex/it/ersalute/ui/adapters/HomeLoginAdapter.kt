/*
 * Shows exactly one row, inflated from adapter_home_login, and passes the action to
 * LoginViewHolder.onBind for that row.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class HomeLoginAdapter(private val action: () -> Unit) : RecyclerView.Adapter<LoginViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoginViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(
                R.layout.adapter_home_login,
                parent, false
            )
        return LoginViewHolder(view)
    }

    override fun onBindViewHolder(holder: LoginViewHolder, position: Int) {
        holder.onBind(action)
    }

    /**
     * The count is constant because the adapter holds no data, only the single row.
     */
    override fun getItemCount() = 1
}
