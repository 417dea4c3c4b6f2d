/*
 * Holds the view binding for a reservation row, exposing its views to adapters.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.databinding.AdapterHomeReservationBinding

import androidx.recyclerview.widget.RecyclerView

class ReservationViewHolder(val binding: AdapterHomeReservationBinding) : RecyclerView.ViewHolder(binding.root)
