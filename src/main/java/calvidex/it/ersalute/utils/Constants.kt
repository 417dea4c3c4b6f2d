/*
 * Holds fixed values shared across the app: literal strings and numbers as compile-time constants,
 * plus two lookup maps from display labels to codes. The const vals are inlined at each use site.
 * The two maps are built once, when the top-level properties here are first initialized.
 */
package calvidex.it.ersalute.utils

import java.util.Locale

const val MIMETYPE_IMAGE = "image/jpeg"
const val PERFORMANCE_CODE = "4724.001"
const val PERFORMANCE_DESCRIPTION = "VIRUS COVID19 ANTICORPI IgG+IgM TEST RAPIDO"
const val REASON = "COVID-19"
const val VERSION = "1.0"

const val REQUEST_PICTURE = 661
const val PERMISSION_CAMERA = 107

const val SEROLOGICAL_TEST_LANCING_URL = "http://helpapp.example/guida-per-il-test-sierologico-android"

/**
 * mapOf keeps insertion order, so iterating gives the labels in the listed order. The last label
 * maps to null, so get() returns null both for it and for an unknown label; only containsKey tells
 * the two apart.
 */
val HEALTHCARE_COMPANY = mapOf(
        "AUSL di Piacenza" to "080101",
        "AUSL di Parma" to "080102",
        "AUSL di Reggio Emilia" to "080103",
        "AUSL di Modena" to "080104",
        "AUSL di Bologna" to "080105",
        "AUSL di Imola" to "080106",
        "AUSL di Ferrara" to "080109",
        "AUSL di Romagna" to "080114",
        "Nessuna delle precedenti" to null
)

/**
 * Keys are uppercased with the default locale when the map is built, so a lookup must uppercase
 * the label with the same locale. Under a locale with different case rules, such as Turkish with
 * its dotted I, built keys and looked-up labels can differ. Values are two-digit codes that follow
 * the list order, except the last one.
 */
val HEATHCARE_ROLE = mapOf(
        "Operatore sanitario".toUpperCase(Locale.getDefault()) to "01",
        "Assistenti sociali".toUpperCase(Locale.getDefault()) to "02",
        "Comparti universitari".toUpperCase(Locale.getDefault()) to "03",
        "Farmacia".toUpperCase(Locale.getDefault()) to "04",
        "Ffaa – aeronautica".toUpperCase(Locale.getDefault()) to "05",
        "Ffaa – carabinieri".toUpperCase(Locale.getDefault()) to "06",
        "Ffaa – esercito".toUpperCase(Locale.getDefault()) to "07",
        "Ffaa – guardia di finanza".toUpperCase(Locale.getDefault()) to "08",
        "Ffaa – marina".toUpperCase(Locale.getDefault()) to "09",
        "Operatori servizio civile".toUpperCase(Locale.getDefault()) to "10",
        "Operatori cooperative di servizi domiciliari".toUpperCase(Locale.getDefault()) to "11",
        "Operatori strutture penitenziari".toUpperCase(Locale.getDefault()) to "12",
        "Polizia".toUpperCase(Locale.getDefault()) to "13",
        "Professore".toUpperCase(Locale.getDefault()) to "14",
        "Pubblica amministrazione".toUpperCase(Locale.getDefault()) to "15",
        "Ricercatore".toUpperCase(Locale.getDefault()) to "16",
        "Servizi professionali".toUpperCase(Locale.getDefault()) to "17",
        "Specializzando".toUpperCase(Locale.getDefault()) to "18",
        "Vigili del fuoco".toUpperCase(Locale.getDefault()) to "19",
        "Vigli urbani".toUpperCase(Locale.getDefault()) to "20",
        "Volontari croci".toUpperCase(Locale.getDefault()) to "21",
        "Volontari misericordia".toUpperCase(Locale.getDefault()) to "22",
        "volontari pa".toUpperCase(Locale.getDefault()) to "23",
        "Volontari protezione civile".toUpperCase(Locale.getDefault()) to "24",
        "Volontari sanitari altre associazioni".toUpperCase(Locale.getDefault()) to "25",
        "Altro".toUpperCase(Locale.getDefault()) to "99"
)
