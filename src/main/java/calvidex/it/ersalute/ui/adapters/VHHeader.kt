/*
 * A plain, open view holder that wraps the view it is given.
 */
package calvidex.it.ersalute.ui.adapters

import android.view.View

import androidx.recyclerview.widget.RecyclerView

open class VHHeader(val view: View) : RecyclerView.ViewHolder(view)
