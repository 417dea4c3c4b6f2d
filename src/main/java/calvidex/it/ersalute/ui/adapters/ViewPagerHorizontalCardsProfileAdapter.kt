/*
 * Shows each FHIR Patient in the list as a profile card with the full name, a circle with the
 * initials and the birth date. Only the first given name and the first family name of the first
 * name entry are used, with a single space standing in for any part that is missing. The card at
 * position 0 is styled differently in its circle, and every other position sets the other style
 * back. This matters because holders are recycled between positions.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Locale

import org.hl7.fhir.instance.model.Patient

class ViewPagerHorizontalCardsProfileAdapter(private val list: List<Patient>) :
    RecyclerView.Adapter<ViewPagerHorizontalCardsProfileAdapter.ViewHolder>() {


    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.assisted_user_cards_profile, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val view = holder.itemView
        val patient = list[position]
        // Each step of the chain may be null or empty, and any gap falls back to " ".
        val lastName = patient.name?.firstOrNull()?.family?.firstOrNull()?.valueNotNull ?: " "
        val firstName = patient.name?.firstOrNull()?.given?.firstOrNull()?.valueNotNull ?: " "
        // The circle shows the first character of the given name and of the family name, joined by
        // a space. If both names are missing, it shows three spaces.
        val surnameForCircle = firstName.firstOrNull().toString() + " " + lastName.firstOrNull().toString()
        val textViewUserNameCard = view.findViewById<TextView>(R.id.card_name_surname_text)
        val circleTextProfile = view.findViewById<TextView>(R.id.circle)
        textViewUserNameCard.text = "$firstName $lastName"
        circleTextProfile.text = surnameForCircle

        // Only the first card gets the on-primary text colour over the translucent white circle.
        if (position == 0) {
            // Context.getColor(int) needs API 23. Older devices use the deprecated
            // Resources.getColor instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                view.findViewById<TextView>(R.id.circle).setTextColor(view.context.getColor(R.color.colorOnPrimary))
            } else {
                @Suppress("DEPRECATION")
                view.findViewById<TextView>(R.id.circle).setTextColor(view.context.resources.getColor(R.color.colorOnPrimary))
            }
            view.findViewById<TextView>(R.id.circle)
                .setBackgroundResource(R.drawable.circular_background_white_opacity)
        } else {
            // A recycled holder may have been the first card, so the others get the layout's
            // primary text colour and white circle back.
            view.findViewById<TextView>(R.id.circle).setTextColor(ContextCompat.getColor(view.context, R.color.colorPrimary))
            view.findViewById<TextView>(R.id.circle).setBackgroundResource(R.drawable.shell_circle_white)
        }


        // The birth date is shown as day/month/year with numeric fields in the device locale.
        val formatterTime = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
        val birthDate = patient.birthDate
        // With no birth date, the text view is emptied, so a recycled holder does not keep the
        // previous patient's date.
        if (birthDate != null) {
            val birthDateString =
                formatterTime.format(birthDate)
            val birthDateTextView = view.findViewById<TextView>(R.id.birth_day_text)
            birthDateTextView.text = birthDateString
        } else {
            view.findViewById<TextView>(R.id.birth_day_text).text = ""
        }

    }

    override fun getItemCount(): Int {

        return list.size
    }

}
