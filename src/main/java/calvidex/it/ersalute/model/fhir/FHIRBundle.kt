/*
 * Holds a Gson-mapped bundle of FHIR resources, each wrapped in an entry with optional links and a
 * mutable selection flag. Entries are appended through addEntry and read back through getEntries.
 */
package calvidex.it.ersalute.model.fhir

import com.google.gson.annotations.SerializedName

import org.hl7.fhir.instance.model.Resource
import org.hl7.fhir.instance.model.ResourceType

data class FHIRBundle (
        @SerializedName("entry") private val entry : MutableList<FHIREntry> = mutableListOf(),
        @SerializedName("resourceType") private val resourceType : String = "Bundle") : Resource() {

    data class FHIREntry(
            @SerializedName("resource") val resource: Resource? = null,
            @SerializedName("link") val links: List<FHIRLink>? = null,
            var selected: Boolean = false
    )

    /**
     * The copy is handed the same entry list, so an entry added to either bundle appears in both.
     */
    override fun copy(): Resource {
        return FHIRBundle(entry, resourceType)
    }

    override fun getResourceType(): ResourceType {
        return ResourceType.Bundle
    }

    fun addEntry(newEntry: Resource) {
        entry.add(FHIREntry(newEntry))
    }

    /**
     * Returns the backing list itself rather than a snapshot, so later addEntry calls show up in
     * it.
     */
    fun getEntries(): List<FHIREntry> {
        return entry
    }
}
