/*
 * Caches the TextViews of one doctor row, found once at construction, so binding code can set
 * contact, hours and type text directly.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ViewHolderDoctors(view: View) : RecyclerView.ViewHolder(view) {
    var name: TextView = view.findViewById(R.id.name_surname_text)
    /**
     * Unlike the other lookups here, this id comes from the it.miliaris.ersalute R class; a
     * missing id throws since the field is non-null.
     */
    var ausl: TextView = view.findViewById(it.miliaris.ersalute.R.id.ausl_text)
    var phone: TextView = view.findViewById(R.id.phone_text)
    var address: TextView = view.findViewById(R.id.address_text)
    var mail: TextView = view.findViewById(R.id.mail_text)
    var openHours: TextView = view.findViewById(R.id.open_hours_text)
    var descriptionPrimaryCure: TextView = view.findViewById(R.id.description_core_primary_cure_text)
    var doctorType: TextView = view.findViewById(R.id.doctor_type)
}
