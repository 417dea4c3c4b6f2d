/*
 * Carries a link relation and URL parsed by Gson, and passes them between Android components as a
 * Parcelable.
 */
package calvidex.it.ersalute.model.fhir

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class FHIRLink  (
        @SerializedName("relation")val relation: String? = "",
        @SerializedName("url") val url: String? = "") : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(relation)
        parcel.writeString(url)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<FHIRLink> {
        override fun createFromParcel(parcel: Parcel): FHIRLink {
            // Reads the two strings in the order writeToParcel wrote them, relation then url.
            // Changing one order without the other swaps the fields.
            return FHIRLink(parcel.readString(), parcel.readString())
        }

        override fun newArray(size: Int): Array<FHIRLink?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FHIRLink> = Creator()
    }

}
