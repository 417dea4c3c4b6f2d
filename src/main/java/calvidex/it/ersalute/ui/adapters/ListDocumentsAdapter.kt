/*
 * Binds a list of DocumentFSE records to cards inflated from card_documents_fse and reports taps
 * through a single listener callback. onCreateViewHolder inflates each card and ViewHolder caches
 * its child views; onBindViewHolder then fills them for each position. When the adapter backs the
 * main list and refreshable is true, the last position is drawn as a load-more footer that calls
 * the listener with null. Every other row calls the listener with its own DocumentFSE. Because
 * holders are recycled, each bind sets the visibility of both the card body and the footer.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.card_documents_fse.view.*

import java.util.Locale

/**
 * The listener receives a document for a row tap and null for the load-more button; its default
 * does nothing with either. refreshable is read on every bind, so a change only shows on rows
 * bound afterwards.
 */
class ListDocumentsAdapter(
    private val list: List<DocumentFSE>,
    private val isMainList: Boolean,
    var refreshable: Boolean,
    var listener: (DocumentFSE?) -> Unit = {},

    ) :
    RecyclerView.Adapter<ListDocumentsAdapter.ViewHolder>() {

    // Looks up the card's child views once per inflated view, so binding does not have to search
    // the view hierarchy again.
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var title: TextView = view.findViewById(it.miliaris.ersalute.R.id.title_card)
        var description: TextView = view.findViewById(R.id.description)
        var category: TextView = view.findViewById(R.id.category)
        var isDema: TextView = view.findViewById(R.id.isDema)
        var day: TextView = view.findViewById(R.id.day_label)
        var month: TextView = view.findViewById(R.id.month_label)
        var year: TextView = view.findViewById(R.id.year_label)
        var star: ImageView = view.findViewById(R.id.star)
        var line: View = view.findViewById(it.miliaris.ersalute.R.id.line)

    }

    // Passes attachToRoot as false because RecyclerView attaches the item view itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.card_documents_fse, parent, false)
        )
    }

    // The footer takes over the last element's position rather than adding a row. With five
    // documents in a refreshable main list, position 4 shows the button and the fifth document's
    // card body stays hidden.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = list[position]
        holder.title.text = entity.title
        holder.description.text = entity.description

        // The last row of a refreshable main list shows the "load more" footer instead of the document
        if (isMainList && refreshable && position == list.size - 1) {
            holder.itemView.constraint_root.visibility = View.GONE
            holder.itemView.constraint_footer.visibility = View.VISIBLE
            // A recycled holder may still carry a document row's tap handler
            holder.itemView.setOnClickListener(null)
            val loadMoreButton: AppCompatButton = holder.itemView.button_load_more
            loadMoreButton.setOnSingleClickListener {
                listener(null)
            }

        } else {

            // Restores the card body on a holder that may last have been shown as the footer.
            holder.itemView.constraint_root.visibility = View.VISIBLE
            holder.itemView.constraint_footer.visibility = View.GONE

            // The badge appears only when labelStato is set. A null label hides it, including on a
            // recycled holder that showed a badge before.
            if (entity.labelStato == null) {
                holder.category.visibility = View.GONE
            }
            entity.labelStato?.let {
                holder.category.text = it
                holder.category.visibility = View.VISIBLE

                // labelType is lowercased with the default locale, so "Warning" picks the yellow
                // style. A null labelType, or any value other than success, warning or danger,
                // falls to the else branch, which uses the same green style and colorPrimary text
                // as success.
                holder.category.background =
                    when (entity.labelType?.lowercase(Locale.getDefault())) {
                        "success" -> {
                            // Context.getColor exists only from API 23 (M), so older devices use
                            // the deprecated Resources.getColor with the same color resource.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.category.setTextColor(
                                    holder.itemView.context.getColor(
                                        R.color.colorPrimary
                                    )
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                holder.category.setTextColor(
                                    holder.itemView.context.resources.getColor(
                                        R.color.colorPrimary

                                    )
                                )
                            }
                            holder.itemView.context.getDrawable(R.drawable.background_rounded_green)
                        }
                        "warning" -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.category.setTextColor(
                                    holder.itemView.context.getColor(
                                        R.color.colorPrimaryVariant
                                    )
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                holder.category.setTextColor(
                                    holder.itemView.context.resources.getColor(
                                        R.color.colorPrimaryVariant
                                    )
                                )
                            }
                            holder.itemView.context.getDrawable(R.drawable.background_rounded_yellow)
                        }
                        "danger" -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.category.setTextColor(
                                    holder.itemView.context.getColor(
                                        R.color.colorOnPrimary
                                    )
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                holder.category.setTextColor(
                                    holder.itemView.context.resources.getColor(
                                        R.color.colorOnPrimary
                                    )
                                )
                            }
                            holder.itemView.context.getDrawable(R.drawable.background_rounded_red)
                        }
                        else -> {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                holder.category.setTextColor(
                                    holder.itemView.context.getColor(
                                        R.color.colorPrimary
                                    )
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                holder.category.setTextColor(
                                    holder.itemView.context.resources.getColor(
                                        R.color.colorPrimary
                                    )
                                )
                            }
                            holder.itemView.context.getDrawable(R.drawable.background_rounded_green)

                        }

                    }

            }
            holder.day.text = entity.day
            holder.month.text = entity.month
            holder.year.text = entity.year
            // Both branches set an image, so a recycled row never keeps the star of its previous
            // document.
            if (entity.preferito) {
                holder.star.setImageResource(R.drawable.star_full)
            } else {
                holder.star.setImageResource(R.drawable.star_empty)
            }
            // Hides the divider only under the final position, so with five documents position 4
            // has no line. The last position reaches this branch only when the list is not a
            // refreshable main list.
            if (position == list.size - 1) {
                holder.line.visibility = View.GONE
            } else {
                holder.line.visibility = View.VISIBLE
            }
            // The handler captures the entity bound here, so a tap reports the document this
            // holder shows now.
            holder.itemView.setOnSingleClickListener() {
                listener(entity)
            }
            holder.isDema.visibility = if (entity.dema) View.VISIBLE else View.GONE

            // The comparison is exact and case-sensitive: only "TUTTI" shows the open eye, and any
            // other code, including null, shows the closed one.
            if (entity.codiceVisibilita == "TUTTI") {
                holder.itemView.eye_open.visibility = View.VISIBLE
                holder.itemView.eye_closed.visibility = View.GONE
            } else {
                holder.itemView.eye_open.visibility = View.GONE
                holder.itemView.eye_closed.visibility = View.VISIBLE
            }
        }
    }

    // Counts every list element, footer included, because the footer uses the last element's
    // position rather than an extra one.
    override fun getItemCount() = list.size

}
