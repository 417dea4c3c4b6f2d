/*
 * Lists notification types that the selected user can switch on or off, and saves each change
 * through the activity-scoped UserViewModel. One observer on notificationListState rebuilds the
 * list adapter and toggles an empty-state text. The adapter's callback passes an enable flag and a
 * notification to modifyNotifications for the user id held by uiViewModel. A second observer on
 * modifyNotificationsState handles a pending result: it completes the event, shows a snackbar and
 * requests the notification list again for the same user. The header text joins a string resource
 * with the selected user's e-mail.
 */
package calvidex.it.ersalute.ui.settings.notifications

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fse.OutcomeFSE
import calvidex.it.ersalute.ui.BaseFragment
import calvidex.it.ersalute.ui.UserViewModel
import calvidex.it.ersalute.ui.adapters.NotificationAdapter
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar

class NotificationListFragment : BaseFragment() {

    private var userViewModel: UserViewModel? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_notifications_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let {
            userViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(UserViewModel::class.java)
        }

        requireView().findViewById<RecyclerView>(R.id.list_notifications).apply {
            setLayoutManager(LinearLayoutManager(view.context));
        }

        requireView().findViewById<RecyclerView>(R.id.list_notifications).apply {
            // The callback of this initial empty adapter ignores its arguments.
            adapter = NotificationAdapter(listOf()) { _, _ ->

            }
        }

        userViewModel?.notificationListState?.observe(viewLifecycleOwner, Observer {

            it.complete()

            requireView().findViewById<RecyclerView>(R.id.list_notifications).apply {
                adapter = NotificationAdapter(it.value.payload.results) { enable, notification ->
                    userViewModel?.modifyNotifications(uiViewModel?.peekSelectedUserId() ?: "", enable, notification)
                }
            }

            // The adapter is replaced before this check. A null value, payload or results list
            // counts as not empty here, so the text is hidden.
            if(it.value?.payload?.results?.isEmpty() == true){
                requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.empty_state_text).visibility = View.GONE
            }

        })

        userViewModel?.modifyNotificationsState?.observe(viewLifecycleOwner, Observer<Event<OutcomeFSE>>{
            // The snackbar and the reload run only for a pending event, and complete() is called
            // on it before either runs.
            if(it.isPending() == true){
                it.complete()

                activity?.let {
                    // The snackbar is anchored on the activity's root layout, not on the
                    // fragment's own view.
                    val snackbar = Snackbar.make(
                        it.findViewById<ConstraintLayout>(R.id.activity_root),
                        "Preferenze aggiornate",
                        Snackbar.LENGTH_LONG)

                    snackbar.show()
                }

                // Asks for the list again for the same selected user so the rows can reflect the
                // saved preference.
                userViewModel?.getNotificationList(uiViewModel?.peekSelectedUserId() ?: "")
            }
        })

        // With no selected user or no e-mail, the fallback text is appended after the resource
        // string, separated by a space.
        val titleText = "${getString(R.string.indica_per_quale_tipologia)} ${uiViewModel?.peekSelectedUser()?.userFSE?.email ?: "nessuna e-mail trovata" }"

        requireView().findViewById<TextView>(R.id.notification_title).apply {
            text = titleText
        }
    }

    override fun getToolbarTitle(): String {
        return "Notifiche"
    }

    override fun showHomeAsBack(): Boolean {
        return true
    }

}
