/*
 * Lets the user pick orders for a new reservation, asks for organizations, and moves to the next
 * step once they arrive. In onViewCreated it gets the view model shared with the activity and
 * attaches two observers. The orders observer rebuilds the list adapter, whose callbacks change
 * the local selection. After each change the whole selection is pushed back to the view model. The
 * next button requests organizations only when something is selected, and the organizations
 * observer then navigates.
 */
package calvidex.it.ersalute.ui.reservations.newReservation

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.OrderInfos
import calvidex.it.ersalute.ui.adapters.OrderInfoAdapter
import calvidex.it.ersalute.ui.steps.InnerStep
import calvidex.it.ersalute.viewModel.AndroidViewModelFactory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.hl7.fhir.instance.model.Patient

class ChooseOrderFragment : InnerStep() {

    /**
     * Obtained with the activity as owner, so every fragment asking the same way in that activity
     * gets this same instance.
     */
    private var reservationViewModel: NewReservationViewModel? = null
    /**
     * Starts empty so the list has an adapter before the first orders emission; each emission
     * replaces it.
     */
    var adapter: OrderInfoAdapter = OrderInfoAdapter(emptyList())
    /**
     * Kept unique by the value of the first identifier of each order's impegnativa, and sent whole
     * to the view model after every add or remove.
     */
    private var selectedOrders: MutableList<OrderInfos> = mutableListOf()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_new_reservation_co, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        activity?.let {
            reservationViewModel = ViewModelProvider(it, AndroidViewModelFactory()).get(
                NewReservationViewModel::class.java
            )
            // Each emission builds a new adapter with three callbacks: a selection change, a
            // dialog with R.string.max_quattro_impegnative, and a dialog with a fixed message
            // about other laboratory prescriptions.
            reservationViewModel?.getOrdersState()?.observe(viewLifecycleOwner) { orders ->
                adapter = OrderInfoAdapter(
                    orders.value,
                    { holder, order ->
                        if (order.selected) {
                            // Branches on the order's selected flag as the adapter hands it over.
                            addOrderToSelection(order)
                        } else {
                            removeOrderFromSelection(order)
                        }
                    },
                    {holder, order ->
                        val msg = getString(R.string.max_quattro_impegnative)
                        AlertDialog.Builder(view.context)
                            .setMessage(msg)
                            .setPositiveButton("Chiudi"){ dialog, _ ->
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                    },
                    { holder, order ->
                        val msg = "Sono presenti altre prescrizioni di laboratorio oltre a quelle selezionate.\nSeleziona le altre prescrizioni di laboratorio prima di richiedere il  servizio."
                        AlertDialog.Builder(view.context)
                            .setMessage(msg)
                            .setPositiveButton("Chiudi"){ dialog, _ ->
                                dialog.dismiss()
                            }
                            .create()
                            .show()
                    }
                )
                // Assigning the field alone does not change the list, so the new adapter is
                // attached here as well.
                requireView().findViewById<RecyclerView>(R.id.order_list).adapter = adapter
                orders.complete()
            }
            reservationViewModel?.getOrganizationsState()?.observe(viewLifecycleOwner) { event ->
                if (event.isPending()) {
                    findInnerNavController()?.navigate(R.id.goToChooseOrg_O)
                    event.complete()
                }
            }
            // Runs once per view; the adapter set here is whichever is current when onViewCreated
            // reaches this line.
            val recycler = requireView().findViewById<RecyclerView>(R.id.order_list)
            recycler.layoutManager = LinearLayoutManager(it)
            recycler.adapter = adapter
        }
        setNextButtonAction {
            // With an empty selection the button does nothing; otherwise the result comes back
            // through the organizations observer above.
            if (selectedOrders.isNotEmpty()) {
                reservationViewModel?.getOrganizations(

                    uiViewModel?.peekSelectedUser()?.userFHIR ?: Patient())
            }
        }

        super.setPrevButtonAction(null)
        super.setNextButtonTitle(null)

    }

    override fun getToolbarTitle(): String {
        return getString(R.string.new_reservation_label)
    }

    internal fun addOrderToSelection(res: OrderInfos) {
        // Orders count as equal when their first identifier values match, so two orders that both
        // lack identifiers compare as null == null, and the second is not added.
        val searched = selectedOrders.find { order ->
            order.impegnativa?.identifier?.firstOrNull()?.value == res.impegnativa?.identifier?.firstOrNull()?.value
        }
        if (searched == null)
            selectedOrders.add(res)

        reservationViewModel?.setSelectedOrders(selectedOrders)
    }

    internal fun removeOrderFromSelection(res: OrderInfos) {

        val searched = selectedOrders.find { order ->
            order.impegnativa?.identifier?.firstOrNull()?.value == res.impegnativa?.identifier?.firstOrNull()?.value
        }
        // If nothing matched, searched is null and remove leaves the list unchanged.
        selectedOrders.remove(searched)
        reservationViewModel?.setSelectedOrders(selectedOrders)

    }
}
