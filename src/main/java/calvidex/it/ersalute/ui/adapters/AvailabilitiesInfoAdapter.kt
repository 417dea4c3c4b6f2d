/*
 * Presents the header, then either the availability rows or one empty-state row when the location
 * filter leaves nothing. The location filter is applied locally, and shownAvailabilities is
 * recomputed on every count, type and bind call. Date, organization and location choices go out
 * through the callbacks, so the caller can fetch new data and pass it back through
 * updateDatasetFromNetwork. selectedOrganizationPosition and selectedLocation outlive header
 * rebinds, which lets the spinners restore their choice.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.utils.formatToDefaultString
import calvidex.it.ersalute.utils.setOnSingleClickListener

import android.app.DatePickerDialog
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import java.util.Calendar
import java.util.Date

import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Organization

/**
 * Row 0 is the header with the search date and the organization and location filters; the
 * availabilities follow from row 1. Index 0 of the dataset is a blank placeholder for the header.
 * Tapping an availability toggles its selected flag and then calls selectOnClick.
 */
class AvailabilitiesInfoAdapter(
    private var date: Date,
    private var dataSet: List<AvailabilitiesInfos>,
    private val organizations: List<Organization>,
    private var locations: List<Location>,
    private val isDateAndOrganizationDisabled: Boolean = false,
    private val isOrganizationDisabled: Boolean = false,
    private val isLocationDisabled: Boolean = false,
    private val selectOnClick: (AvailabilitiesInfoAdapter, AvailabilitiesInfos) -> Unit = { _, _ -> },
    private val locationSelected: (AvailabilitiesInfoAdapter, Organization) -> Unit = { _, _ -> },
    private val makerSelected: (AvailabilitiesInfoAdapter, Location) -> Unit = { _, _ -> },
    private val dateSelected: (AvailabilitiesInfoAdapter, Date) -> Unit = { _, _ -> }
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Index into organizations of the spinner's current choice. It starts at the first
    // organization.
    private var selectedOrganizationPosition = 0
    // Null means no location filter.
    private var selectedLocation: Location? = null

    /**
     * Replaces the availabilities (index 0 is the header placeholder), the location choices and
     * the date shown in the header.
     */
    fun updateDatasetFromNetwork(list: MutableList<AvailabilitiesInfos>, locations: List<Location>, selectedDate: Date) {
        // The list is stored as passed, not copied.
        dataSet = list
        this.locations = locations
        date = selectedDate
        // A location that is no longer offered stops filtering the list.
        if (locations.none { it.id == selectedLocation?.id }) selectedLocation = null
        // The whole list is redrawn because both the row count and the view types can change.
        notifyDataSetChanged()
    }

    // Availabilities shown after the header, filtered by the selected location if any
    private fun shownAvailabilities() = dataSet.drop(1).filter {
        // Matching is by id, so a location object from a newly loaded list still matches the
        // stored selection.
        selectedLocation == null || it.struttura?.id == selectedLocation?.id
    }

    // Availability rows use the default view type 0, which differs from HEADER and EMPTYSTATE.
    // Their holder keeps no fields; views are looked up on each bind.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            HEADER -> VHHeader(inflater.inflate(R.layout.adapter_availabilities_header_layout, parent, false))
            EMPTYSTATE -> VHEmpty(inflater.inflate(R.layout.adapter_generic_empty_state, parent, false))
            else -> object : RecyclerView.ViewHolder(
                inflater.inflate(R.layout.adapter_availabilities_info_layout, parent, false)
            ) {}
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            position == 0 -> HEADER
            // When nothing is shown, every position after the header is the empty state, and
            // getItemCount leaves exactly one such position.
            shownAvailabilities().isEmpty() -> EMPTYSTATE
            else -> super.getItemViewType(position)
        }
    }

    // Header plus the availabilities, or header plus the empty state when none is shown
    override fun getItemCount() = if (dataSet.isEmpty()) 0 else 1 + maxOf(shownAvailabilities().size, 1)

    // Rows after the header are offset by one. For example, position 3 shows
    // shownAvailabilities()[2].
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is VHHeader -> bindHeader(holder.view)
            is VHEmpty -> {
            }
            else -> bindAvailability(holder.itemView, shownAvailabilities()[position - 1], position)
        }
    }

    private fun bindHeader(view: View) {
        val context = view.context

        // Date picker
        val textDate = view.findViewById<TextView>(R.id.text_date_header)
        textDate.text = date.formatToDefaultString()
        // The picker opens on the date currently shown in the header.
        val calendar = Calendar.getInstance().apply { time = date }
        // The new date starts from a fresh Calendar, so only year, month and day are replaced and
        // the time of day is the current time. The month is 0-based, as Calendar expects.
        val picker = DatePickerDialog(context, { _, year, month, day ->
            val c = Calendar.getInstance()
            c.set(Calendar.YEAR, year)
            c.set(Calendar.MONTH, month)
            c.set(Calendar.DAY_OF_MONTH, day)
            date = c.time
            textDate.text = date.formatToDefaultString()
            dateSelected(this, date)
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        // Days before today cannot be picked
        picker.datePicker.minDate = Calendar.getInstance().timeInMillis
        // The picker is still built, but the disabled text makes taps do nothing.
        textDate.isEnabled = !isDateAndOrganizationDisabled
        textDate.alpha = if (isDateAndOrganizationDisabled) 0.5f else 1f
        textDate.setOnSingleClickListener {
            picker.show()
        }

        // Organization filter
        val spinnerOrganization = view.findViewById<Spinner>(R.id.spinner_organization)
        // The listener is detached before the adapter and selection are set, so these programmatic
        // changes do not reach the old listener.
        spinnerOrganization.onItemSelectedListener = null
        spinnerOrganization.adapter = ERSpinnerAdapter(organizations.map { FHIRBundle.FHIREntry(it) }, context)
        // Passing false sets the selection without animation.
        spinnerOrganization.setSelection(selectedOrganizationPosition, false)
        val organizationDisabled = isDateAndOrganizationDisabled || isOrganizationDisabled
        spinnerOrganization.isEnabled = !organizationDisabled
        spinnerOrganization.alpha = if (organizationDisabled) 0.5f else 1f
        spinnerOrganization.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The spinner also reports the selection it is set to: only a new choice searches again
                if (position != selectedOrganizationPosition) {
                    selectedOrganizationPosition = position
                    // The spinner entries come from organizations in the same order, so the
                    // position indexes that list directly.
                    locationSelected(this@AvailabilitiesInfoAdapter, organizations[position])
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // Location filter; the first entry (no resource) shows "TUTTE"
        val locationEntries = listOf(FHIRBundle.FHIREntry()) + locations.map { FHIRBundle.FHIREntry(it) }
        val spinnerLocation = view.findViewById<Spinner>(R.id.spinner_location)
        spinnerLocation.onItemSelectedListener = null
        spinnerLocation.adapter = ERSpinnerAdapter(locationEntries, context)
        // indexOfFirst returns -1 when no location matches or none is selected, and the +1 turns
        // that into entry 0. If the third location (index 2) is selected, the spinner shows entry
        // 3.
        spinnerLocation.setSelection(locations.indexOfFirst { it.id == selectedLocation?.id } + 1, false)
        spinnerLocation.isEnabled = !isLocationDisabled
        spinnerLocation.alpha = if (isLocationDisabled) 0.5f else 1f
        spinnerLocation.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                // The blank first entry has no Location resource, so the as? cast yields null,
                // which clears the filter.
                val location = locationEntries[position].resource as? Location
                // Comparing ids makes choosing the same location again do nothing.
                if (location?.id != selectedLocation?.id) {
                    selectedLocation = location
                    // makerSelected fires only for a real location. Going back to the first entry
                    // just removes the filter.
                    location?.let { makerSelected(this@AvailabilitiesInfoAdapter, it) }
                    // The filter changed, so the row count and view types must be recomputed.
                    notifyDataSetChanged()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
    }

    private fun bindAvailability(view: View, av: AvailabilitiesInfos, position: Int) {
        view.findViewById<TextView>(R.id.text_date).text = av.getDate()
        view.findViewById<TextView>(R.id.text_hour).text = av.getHours()
        view.findViewById<TextView>(R.id.text_locations).text = av.unitaErogante?.name.toString()
        // The services text is built as the organization name line, then the first address line
        // (blank if none), then one line per service with its first coding's display.
        var services = "presso ${av.struttura?.name}\n${av.unitaErogante?.address?.line?.firstOrNull()?.value ?: ""}\n"
        av.listaPrestazioni?.forEach {
            services += "${it.code?.coding?.firstOrNull()?.display} \n"
        }
        view.findViewById<TextView>(R.id.text_services).text = services
        val price = av.getPrice()
        // The price view is hidden when there is no price and shown again otherwise, because
        // recycled rows keep their previous visibility.
        if (price == null) {
            view.findViewById<TextView>(R.id.text_price).visibility = View.GONE
        } else {
            view.findViewById<TextView>(R.id.text_price).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.text_price).text = "$price€"
        }

        if (av.selected) {
            // Resources.getColor with a theme exists from API 23 (M); older devices use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setBackgroundColor(view.context.resources.getColor(R.color.colorBackgroundShadow, null))
            } else {
                view.setBackgroundColor(view.context.resources.getColor(R.color.colorBackgroundShadow))
            }
            view.findViewById<ImageView>(R.id.icon_selected).visibility = View.VISIBLE
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.setBackgroundColor(view.context.resources.getColor(android.R.color.white, null))
            } else {
                view.setBackgroundColor(view.context.resources.getColor(android.R.color.white))
            }
            view.findViewById<ImageView>(R.id.icon_selected).visibility = View.GONE
        }

        // Only this row's flag is flipped. The adapter does not clear the selected flag on other
        // rows.
        view.setOnSingleClickListener {
            av.selected = !av.selected
            notifyItemChanged(position)
            selectOnClick(this, av)
        }
    }

    companion object {
        /**
         * The header and empty-state types are distinct from each other and from the default type
         * 0.
         */
        private const val HEADER = 1111
        private const val EMPTYSTATE = 3333
    }
}
