/*
 * Bundles a FHIR Order with its organizations, prescribing practitioner, a selection flag and
 * Basic branch resources, and derives display values from them. The recap and item getters walk
 * the order's contained resources, keep only DiagnosticOrder ones and flatten their items. The
 * income-band and exemption getters read order extensions by URL. Every field is nullable or
 * defaulted and mutable, and each getter handles a missing order or list without throwing.
 */
package calvidex.it.ersalute.model.fhir

import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Coding
import org.hl7.fhir.instance.model.DiagnosticOrder
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Practitioner
import org.hl7.fhir.instance.model.ResourceType

data class OrderInfos(
    var impegnativa: Order? = null,
    var aziendeRef: List<Organization>? = null,
    var medicoPrescrittore: Practitioner? = null,
    var selected: Boolean = false,
    var branche: List<Basic>? = null
){
    /**
     * Builds one line per item, each prefixed with a newline, so two items give "\nA\nB"; the
     * result is empty when there is no order, no contained resource or no item.
     */
    fun getOrderRecap(): String{
        var orderRecap = ""
        impegnativa?.contained?.filter { it.resourceType == ResourceType.DiagnosticOrder }?.forEach {
            (it as? DiagnosticOrder)?.item?.forEach { item ->
                orderRecap += "\n${item.code?.coding?.firstOrNull { it.system == "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione" }?.display}"
            }
        }
        return orderRecap
    }

    /**
     * Uses the same traversal as getOrderRecap but returns the items themselves, in contained
     * order; the list is empty when nothing matches.
     */
    fun getDiagnosticOrders(): List<DiagnosticOrder.DiagnosticOrderItemComponent>{
        val myList: MutableList<DiagnosticOrder.DiagnosticOrderItemComponent> = mutableListOf()
        impegnativa?.contained?.filter { it.resourceType == ResourceType.DiagnosticOrder }?.forEach {
            (it as? DiagnosticOrder)?.item?.forEach { item ->
                myList.add(item)
            }
        }
        return myList
    }

    /**
     * Formats the first matching extension as "code display", replacing each absent part with
     * empty text; returns null when the extension is missing.
     */
    fun getFasciaReddito(): String? {
        return impegnativa?.extension?.find { it.url == "http://progetto-sole.it/fhir/assistito/fascia_reddito" }?.let {
            "${(it.value as? Coding)?.code ?: ""} ${(it.value as? Coding)?.display ?: ""}"
        }
    }

    /**
     * Uses the same format and null rule as getFasciaReddito, for the exemption extension.
     */
    fun getEsenzione(): String? {
        return impegnativa?.extension?.find { it.url == "http://progetto-sole.it/fhir/assistito/esenzione" }?.let {
            "${(it.value as? Coding)?.code ?: ""} ${(it.value as? Coding)?.display?:""}"
        }
    }

    fun getMedico(): String{
        return "${medicoPrescrittore?.name?.family?.firstOrNull()?.value} ${medicoPrescrittore?.name?.given?.firstOrNull()?.value}"
    }

    // A branch coded "011" marks a laboratory order
    fun isLaboratorio(): Boolean{
        // Also false when branche is null or empty.
        return branche?.find { it.code.coding?.find { it.system == "http://salute.regione.emilia-romagna.it/branca_prestazione" }?.code == "011" } != null
    }
}
