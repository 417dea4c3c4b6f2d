/*
 * Drives a pager of document pages, one page per totalList entry, where pages 0 to 2 each show an
 * inner list of DocumentFSE items. Callers replace or extend the three lists through the update
 * methods, and each of these ends in a full notifyDataSetChanged so every page rebinds. Binding
 * builds a fresh ListDocumentsAdapter for the page and forwards taps to listener with the page
 * index.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fse.DocumentFSE

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * listener receives the tapped item and the page index 0, 1 or 2.
 */
class ViewPagerFseAdapter(
    private val totalList: List<String>,
    private var list1 : MutableList<DocumentFSE>,
    private var list2 : MutableList<DocumentFSE>,
    private var list3 : MutableList<DocumentFSE>,
    var listener: (DocumentFSE?, Int) -> Unit
) : RecyclerView.Adapter<ViewPagerFseAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_fragment, parent, false)
        return ViewHolder(view)
    }

    /**
     * Replaces one page's list by number 1 to 3; other numbers change nothing but still trigger a
     * refresh.
     */
    fun updateDataset(isRefreshable: Boolean, list: MutableList<DocumentFSE>, listNumber: Int) {
        when (listNumber) {
            1 -> {
                if (isRefreshable) {
                    // Mutates the caller's list, adding a default DocumentFSE as a trailing entry.
                    list.add(DocumentFSE())
                }
                // An empty first-page result keeps the previous list1, while pages 2 and 3 accept
                // empty lists.
                if (list.isNotEmpty()) {
                    list1 = list
                }
            }
            2 -> {
                list2 = list
            }
            3 -> {
                list3 = list
            }
        }
        notifyDataSetChanged()
    }

    /**
     * Only page 1 appends; pages 2 and 3 are replaced exactly as in updateDataset.
     */
    fun appendDataset(isRefreshable: Boolean, list: MutableList<DocumentFSE>, listNumber: Int) {
        when (listNumber) {
            1 -> {
                if (isRefreshable) {
                    list.add(DocumentFSE())
                }
                if (list.isNotEmpty()) {
                    val localList = list1.toMutableList()
                    // Drops the last zero-docId entry so only one such trailing item survives,
                    // e.g. [A, P] plus [B, C, P2] gives [A, B, C, P2].
                    val localLoadingItem = localList.lastOrNull { it.docId.toInt() == 0 }
                    if (localLoadingItem != null) {
                        localList.remove(localLoadingItem)
                    }
                    localList.addAll(list)
                    list1 = localList
                }
            }
            2 -> {
                list2 = list
            }
            3 -> {
                list3 = list
            }
        }
        notifyDataSetChanged()
    }

    fun updateDataset(list1 : MutableList<DocumentFSE>,
                      list2 : MutableList<DocumentFSE>,
                      list3 : MutableList<DocumentFSE>) {
        this.list1 = list1
        this.list2 = list2
        this.list3 = list3
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (position) {
            0 -> {
                // The second flag is true only here, and the third reports whether list1 contains
                // a zero-docId entry.
                holder.recycler.adapter = ListDocumentsAdapter(
                    list1,
                    true,
                    list1.firstOrNull { it.docId.toInt() == 0 } != null,
                    { item ->
                        listener(item, 0)
                    })
                holder.empty.visibility = if (list1.isEmpty()) View.VISIBLE else View.GONE

            }

            1 -> {
                holder.recycler.adapter = ListDocumentsAdapter(
                    list2,
                    false,
                    false) { item ->
                        listener(item, 1)
                }
                        holder.empty.visibility = if (list2.isEmpty()) View.VISIBLE else View.GONE
            }
            2 -> {
                holder.recycler.adapter = ListDocumentsAdapter(
                    list3,
                    false,
                    false) { item ->
                        listener(item, 2)
                    }
                        holder.empty.visibility = if (list3.isEmpty()) View.VISIBLE else View.GONE
            }
        }
        // Set on every bind, including positions above 2 that get no adapter.
        holder.recycler.layoutManager = LinearLayoutManager(holder.itemView.context)
    }

    /**
     * Page count follows totalList, not the three lists.
     */
    override fun getItemCount(): Int {
        return totalList.size
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var recycler: RecyclerView = view.findViewById(R.id.recycler_list)
        var empty: TextView = view.findViewById(it.miliaris.ersalute.R.id.empty_state_text)
    }
}
