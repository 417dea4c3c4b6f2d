/*
 * Shows a user's celiac supply history in 60-day windows that can be paged backward and forward.
 * The fragment shares a DocumentsViewModel with its activity and observes its
 * celiacUserHistoryState. On each emission it replaces the list adapter, shows or hides the
 * empty-state text and writes the window bounds into the date labels. The previous button pushes
 * the current end date onto a stack and shifts the window 60 days earlier. The next button pops
 * that date back, so paging forward stops at the first window.
 */
package calvidex.it.ersalute.ui.fse.celiac

import calvidex.it.ersalute.R
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.adapters.CeliacLogAdapter
import calvidex.it.ersalute.ui.fse.documents.DocumentsViewModel
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Stack

class CeliacHistoryFragment: BaseFragment() {
    private var viewModel: DocumentsViewModel? = null
    /**
     * Each entry is the end date of a later window, so the stack size counts how many windows the
     * user has gone back; empty means the default window.
     */
    private var dateStack: Stack<Date> = Stack()
    private var currDate = Date()
    private var endDate = Date()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_celiac_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            // Scoped to the activity, so the history state and any pending request are shared with
            // other fragments using the same ViewModel.
            viewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(DocumentsViewModel::class.java)
        }

        requireView().findViewById<RecyclerView>(R.id.list_storico).apply {
            layoutManager = LinearLayoutManager(view.context)
        }
        requireView().findViewById<RecyclerView>(R.id.list_storico).apply {
            adapter = CeliacLogAdapter(listOf())
        }

        viewModel?.celiacUserHistoryState?.observe(viewLifecycleOwner, Observer {
            it.complete()

            requireView().findViewById<RecyclerView>(R.id.list_storico).apply {
                adapter = CeliacLogAdapter(it.value.payload?.results ?: listOf())
            }
            // The range is reset to the last 60 days only while no earlier window is open, so an
            // emission after paging back keeps the dates set by the buttons.
            if(dateStack.isEmpty()) {
                // Default range: the last 60 days up to now
                Calendar.getInstance().apply {
                    endDate = time
                    add(Calendar.DAY_OF_MONTH, -60)
                    currDate = time
                }
            }

            // A null payload or null results list fails this check, so the empty-state text stays
            // hidden even though the adapter above was given an empty list.
            if ((it.value?.payload?.results?.isEmpty() == true)) {
                requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.VISIBLE
            } else requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.GONE

            val begString = currDate.formatToDefaultString()
            val endString = endDate.formatToDefaultString()

            view.findViewById<TextView>(R.id.date_start).apply {
                text = begString
            }
            view.findViewById<TextView>(R.id.date_end).apply {
                text = endString
            }
        })

        // Request dates use this fixed pattern and Latin digits, while the labels use
        // formatToDefaultString.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

        view.findViewById<ImageView>(R.id.button_date_prev).setOnSingleClickListener {
            // For a window [start, end], end is saved, the new end becomes start and the new start
            // is 60 days before it, so neighbouring windows share their boundary day.
            dateStack.push(endDate)
            endDate = currDate
            currDate = Calendar.getInstance().run {
                time = endDate
                add(Calendar.DAY_OF_MONTH, -60)
                time
            }
            viewModel?.let {
                // Without a selected user an empty tax code is sent rather than skipping the
                // request.
                it.getCeliacUserHistory(
                    dateFormat.format(currDate),
                    dateFormat.format(endDate),
                    uiViewModel?.peekSelectedUser()?.userFSE?.codiceFiscale ?: ""
                )
            }
        }
        view.findViewById<ImageView>(R.id.button_date_next).setOnSingleClickListener {
            // On the newest window nothing is popped and no request is made.
            if(dateStack.isNotEmpty()) {
                currDate = endDate
                endDate = dateStack.pop()
                viewModel?.let {
                    it.getCeliacUserHistory(
                        dateFormat.format(currDate),
                        dateFormat.format(endDate),
                        uiViewModel?.peekSelectedUser()?.userFSE?.codiceFiscale ?: ""
                    )
                }
            }
        }
    }

    override fun getToolbarTitle(): String {
        return getString(R.string.historical_supply_label)
    }

    /**
     * The user action is a no-op.
     */
    override fun userAction(): () -> Unit {
        return {}
    }

    /**
     * The toolbar shows a back arrow for this screen.
     */
    override fun showHomeAsBack(): Boolean {
        return true
    }
}
