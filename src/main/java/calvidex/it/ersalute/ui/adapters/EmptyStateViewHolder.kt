/*
 * Plain ViewHolder that only wraps the given view for RecyclerView.
 */
package calvidex.it.ersalute.ui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyStateViewHolder(val view: View) : RecyclerView.ViewHolder(view)
