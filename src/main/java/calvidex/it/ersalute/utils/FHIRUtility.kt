/*
 * Turns FHIR resources into the app's availability and order models by first sorting them into
 * per-type lists and then linking them through reference strings. References are matched by
 * substring containment, not equality. Each result list is wrapped in an Event.
 */
package calvidex.it.ersalute.utils

import calvidex.it.ersalute.model.Event
import calvidex.it.ersalute.model.fhir.AvailabilitiesInfos
import calvidex.it.ersalute.model.fhir.FHIRBundle
import calvidex.it.ersalute.model.fhir.FHIRLink
import calvidex.it.ersalute.model.fhir.OrderInfos
import java.util.Locale
import org.hl7.fhir.instance.model.Appointment
import org.hl7.fhir.instance.model.Basic
import org.hl7.fhir.instance.model.Encounter
import org.hl7.fhir.instance.model.List_
import org.hl7.fhir.instance.model.Location
import org.hl7.fhir.instance.model.Order
import org.hl7.fhir.instance.model.Organization
import org.hl7.fhir.instance.model.Practitioner
import org.hl7.fhir.instance.model.Resource

/**
 * HAPI's copy() drops the contained resources' ids, and the encoder leaves id-less contained
 * resources out, so the copy takes them back from the original.
 */
fun Order.copyKeepingContainedIds(): Order =
    copy().also { c -> c.contained.forEachIndexed { i, r -> r.idElement = contained[i].idElement } }

/**
 * Works in two passes: sort the entries by type, then resolve each Encounter's references against
 * those lists. A referenced resource is found only if it is in the same bundle, and entries of
 * other types are dropped.
 */
fun mapAvailability(bundle: FHIRBundle): Event<List<AvailabilitiesInfos>?> {
    val bundleEntries = bundle.getEntries()

    val mutableList = mutableListOf<AvailabilitiesInfos>()

    val mutableListOfBasics = mutableListOf<Resource>()
    val mutableListOfOrganizations = mutableListOf<Resource>()
    val mutableListOfLocations = mutableListOf<Resource>()
    val mutableListOfOrganizationLocations = mutableListOf<Resource>()
    val mutableListOfPractitioners = mutableListOf<Resource>()

    bundleEntries.forEach {
        when (it.resource) {
            is Encounter -> {
                val element = AvailabilitiesInfos(it.resource)

                val tmpList = mutableListOf<FHIRLink>()
                it.links?.forEach {
                    tmpList.add(it)
                }

                element.links = tmpList

                mutableList.add(element)
            }
            is Organization -> mutableListOfOrganizations.add(it.resource)
            is Location -> {
                // Having an address splits Locations in two: addressed ones can become
                // unitaErogante, and address-less ones can become struttura through partOf.
                if (it.resource.hasAddress())
                    mutableListOfLocations.add(it.resource)
                else {
                    mutableListOfOrganizationLocations.add(it.resource)
                }
            }
            is Basic -> mutableListOfBasics.add(it.resource)
            is Practitioner -> mutableListOfPractitioners.add(it.resource)
        }
    }

    val mutableListOfAvailabilities = mutableListOf<AvailabilitiesInfos>()

    mutableList.forEach {
        val mutableListOfParsedReferences = mutableListOf<String>()
        ((it.disponibilita?.contained?.find { it is List_ }) as List_).entry.forEach {
            mutableListOfParsedReferences.add(it.item.reference)
        }

        val mutableListOfParsedBasics: MutableList<Basic> = mutableListOf()
        mutableListOfParsedReferences.forEach {
            // Matching is by containment: the reference 'Basic/7' picks a Basic whose id is '7'.
            // References without a matching Basic are skipped.
            val tmpBasic = (mutableListOfBasics.find { el -> el.id in it })
            if (tmpBasic != null)
                mutableListOfParsedBasics.add(tmpBasic as Basic)
        }

        it.listaPrestazioni = mutableListOfParsedBasics

        // The contained Appointment is also required. Its participants carry the place and doctor
        // references.
        val appointment =  it.disponibilita?.contained?.find { it.resourceType.name.toLowerCase(Locale.getDefault()) == "appointment" } as Appointment
        // Only the first participant whose reference mentions Location or Practitioner is used. If
        // there is none, the reference is null and the finds below give null.
        val unit = appointment.participant?.find {it.actor?.reference?.contains("Location") == true }?.actor?.reference
        val doctor = appointment.participant?.find {it.actor?.reference?.contains("Practitioner") == true }?.actor?.reference

        var tmpLocation = mutableListOfLocations.find { it ->
            (unit?.contains(it.id) == true)
        }

        it.unitaErogante = tmpLocation as Location?
        it.medico = mutableListOfPractitioners.find { p -> (doctor?.contains(p.id) == true) } as Practitioner?


        val tmpPartOf = tmpLocation?.partOf?.reference

        // tmpLocation is reused here. It now holds the address-less Location that the unit is
        // partOf, or null if the unit was not found.
        tmpLocation = mutableListOfOrganizationLocations.find { org -> (tmpPartOf?.contains(org.id) == true)}

        it.struttura = tmpLocation as Location?

        val tmpManagingOrganization = tmpLocation?.managingOrganization?.reference

        // The chain is unit, then partOf struttura, then managingOrganization azienda. A null at
        // any step leaves every later field null.
        it.azienda = mutableListOfOrganizations.find { org -> tmpManagingOrganization?.contains(org.id) == true } as Organization?
        mutableListOfAvailabilities.add(it)
    }



    return Event(mutableListOfAvailabilities.toList())
}

/**
 * Takes a flat resource list and requires no contained resources, so missing parts only leave
 * fields null or empty.
 */
fun mapOrders(resources : List<Resource>) : Event<List<OrderInfos>> {
    val mutableListOfOrderInfos = mutableListOf<OrderInfos>()

    val mutableListOfOrganizations = mutableListOf<Resource>()
    val mutableListOfPractitioners = mutableListOf<Resource>()
    val mutableListOfOrders = mutableListOf<Resource>()
    val mutableListOfBasics = mutableListOf<Resource>()

    resources.forEach {
        when (it) {
            is Order -> mutableListOfOrders.add(it)
            is Organization -> mutableListOfOrganizations.add(it)
            is Practitioner -> mutableListOfPractitioners.add(it)
            is Basic -> {
                mutableListOfBasics.add(it)
            }
        }
    }

    mutableListOfOrders.forEach {
        val order = it as Order

        val tmpOrder = OrderInfos()
        tmpOrder.impegnativa = order
        val doctor = order.source.reference

        // Every order gets the same list of all Organizations in the input, whether or not it
        // references them.
        tmpOrder.aziendeRef = mutableListOfOrganizations.filterIsInstance<Organization>()
        // Picks the Practitioner whose id appears inside the order's source reference, for example
        // id '5' in 'Practitioner/5'.
        tmpOrder.medicoPrescrittore = mutableListOfPractitioners.find { it.id in doctor } as Practitioner?

        val tmpBasicList = mutableListOf<Basic>()
        val orderBranche = order.contained?.find { it.id?.contains("orderBranche") == true }

        val mutableListOfParsedReferences = mutableListOf<String>()

        ((orderBranche as? List_)?.entry)?.forEach {
            // Keeps only the text after the first slash, so 'Basic/42' gives '42'. A reference
            // without a slash is kept whole.
            val reference = it.item?.reference?.let { it1 -> it1.substringAfter("/") }
            reference?.let { it1 -> mutableListOfParsedReferences.add(it1) }
        }

        mutableListOfParsedReferences.forEach {
            // Here the Basic id must contain the trimmed reference, the reverse of the check in
            // mapAvailability. The first match wins.
            val tmpBranch = mutableListOfBasics.find { obj -> obj.id?.contains(it) == true } as Basic?
            tmpBranch?.let {
                tmpBasicList.add(it)
            }
        }

        tmpOrder.branche = tmpBasicList
        mutableListOfOrderInfos.add(tmpOrder)
    }

    return Event(mutableListOfOrderInfos.toList())
}
