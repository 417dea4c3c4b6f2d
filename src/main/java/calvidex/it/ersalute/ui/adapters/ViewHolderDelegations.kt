/*
 * Caches the TextViews of one delegation row, looked up once when the holder is built, so binding
 * code fills names, dates and status labels without searching the layout again.
 */
package calvidex.it.ersalute.ui.adapters

import calvidex.it.ersalute.R

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class ViewHolderDelegations(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each id must exist in the row layout: a null lookup assigned to a non-null TextView throws
     * during construction.
     */
    var name: TextView = view.findViewById(R.id.delegate_name_surname_text)
    var fiscalCode: TextView = view.findViewById(R.id.delegate_fiscal_code_text)
    var address: TextView = view.findViewById(R.id.delegate_address_text)
    var type_delegations: TextView = view.findViewById(R.id.type_delegations_text)
    var sendingDate: TextView = view.findViewById(R.id.sending_request_date_text)
    var delegationValidity: TextView = view.findViewById(R.id.delegation_validity_text)
    var revocationDate: TextView = view.findViewById(it.miliaris.ersalute.R.id.revocation_text)
    var refusalDate: TextView = view.findViewById(it.miliaris.ersalute.R.id.refusal_text)
    var inProgressTypeDelegation: TextView = view.findViewById(R.id.in_progress_type_delegations_label)
}
