/*
 * Top-level constants shared across the app: FHIR identifier-system and extension URIs used to tag
 * or find values on resources, lowercase resource keys, string codes for prescription forms,
 * delivery regimes, feature flags and OperationOutcome severities, plus keys for preferences,
 * tokens and consent. As const val, each value is inlined at compile time wherever it is used.
 */
package calvidex.it.ersalute.model

//region . SYSTEMS

const val SYS_CODICE_FISCALE = "http://mef.gov.it/cf"

/**
 * Identifier system URIs. Each one is paired with an identifier value to say which coding scheme
 * that value belongs to, so the exact text must match what the server sends.
 */
const val SYS_CODICE_APPUNTAMENTO =  "http://sanita.regione.emilia-romagna.it/codice_appuntamento"

const val SYS_RICETTA =  "http://mef.gov.it/ricetta"

const val SYS_BRANCA_PRESTAZIONE =  "http://salute.regione.emilia-romagna.it/branca_prestazione"

const val SYS_CODIFICA_PRIMARIA_PRESTAZIONE =  "http://salute.regione.emilia-romagna.it/codifica_primaria_prestazione"

const val SYS_CODICE_APPUNTAMENTO_AZIENDALE =  "http://sanita.regione.emilia-romagna.it/codice_appuntamento_aziendale"

const val SYS_CANALE_PRENOTAZIONE = "http://sanita.regione.emilia-romagna.it/canale_prenotazione"

const val SYS_CODICE_RICHIESTA_PRENOTAZIONE = "http://sanita.regione.emilia-romagna.it/codice_richiesta_prenotazione"

const val SYS_FLAG_FUNZIONALITA = "http://salute.regione.emilia-romagna.it/cup_app/flag_funzionalita"

const val SYS_FUNZIONALITA_AZIENDA = "http://progetto-sole.it/fhir/funzionalita_azienda"

const val SYS_FLAG_ONLINE = "http://salute.regione.emilia-romagna.it/cup_app/flag_online"

/**
 * URIs that serve as keys for FHIR extension elements. Lookups compare the whole string, so a
 * one-character difference finds nothing.
 */
const val WARNING_ENCOUNTER = "http://progetto-sole.it/fhir/avvertenza_cup_assistito"

const val URL_CODICE_INCASSO = "http://progetto-sole.it/fhir/codice_incasso"

const val URL_STATO_INCASSO = "http://progetto-sole.it/fhir/stato_incasso"

const val URL_IMPORTO_TOTALE = "http://progetto-sole.it/fhir/prenotazione/importo_totale"

const val URL_REGIME_EROGAZIONE = "http://progetto-sole.it/fhir/regime_erogazione"

const val URL_MODULISTICA_PRESCRITTIVA = "http://progetto-sole.it/fhir/modulistica_prescrittiva"

const val URL_COD_RICETTA_PREST = "http://progetto-sole.it/fhir/mef_ricetta_prestazione"

const val URL_ESENZIONE = "http://progetto-sole.it/fhir/assistito/esenzione"

const val URL_FASCIA_REDD = "http://progetto-sole.it/fhir/assistito/fascia_reddito"

//region . RESOURCES
const val ORGANIZATION = "organization"

const val APPOINTMENT = "appointment"

const val PATIENT =  "patient"

const val FISCALCODE =  "fiscalcode"

/**
 * These codes are strings, not numbers, and are compared as text.
 */
const val MODULISTICA_RICETTA_SSN = "1"

const val MODULISTICA_EXTRA_SSN = "2"

const val MODULISTICA_LP = "2"

const val MODULISTICA_SPORT = "11"

const val MODULISTICA_LA_SSN = "5"

/**
 * Regime codes are two-digit strings, so "01" and "1" differ when compared; keep the leading zero.
 */
const val REGIME_SSN = "01"

const val REGIME_EXTRA_SSN = "03"

const val REGIME_LP = "02"


const val PRACTITIONER =  "practitioner"

const val LOCATION =  "location"

const val ENCOUNTER =  "encounter"
const val DIAGNOSTICORDER = "diagnosticorder"

const val BUNDLE =  "bundle"

const val ORDER = "order"

const val OPERATIONOUTCOME = "operationoutcome"

const val CATEGORYDEFAULT = "default"

const val NAME = "firstName"
const val SURNAME = "lastName"
const val PHOTO = "photoURL"

/**
 * Feature flags are also string codes; FUNZ_BRANCA_LAB has three digits with a leading zero,
 * unlike the others.
 */
const val FUNZ_ONLINE = "1"

const val FUNZ_ALTRO = "0"

const val FUNZ_BRANCA_LAB = "011"
const val FUNZ_DISDETTA_UNREGISTERED = "2"
const val FUNZ_MULTIPREST = "3"
const val FUNZ_LP_MEDICO = "8"
const val FUNZ_MED_SPORT_ES_AGG = "12"
const val FUNZ_MULTIPREST_LP = "11"


/**
 * Lowercase, matching the lowercase codes FHIR uses for OperationOutcome issue severity.
 */
const val SEVERITY_ERROR =  "error"

const val SEVERITY_INFORMATIONAL = "information"

const val SEVERITY_WARNING =  "warning"

/**
 * Error codes kept as strings and compared as text.
 */
const val ERROR_99999 = "99999"

const val ERROR_99998 = "99998"

const val ERROR_99997 = "99997"

const val ERROR_99996 = "99996"
//endregion

const val TOKEN =  "token"
const val USERUID =  "userUID"

/**
 * Preference key name; renaming it leaves previously saved values unreachable.
 */
const val PREFERENCES_SHOW_PRIVACY = "PRIVACY_FLAG"
/**
 * -Consenso key
 */
const val CONSENSO_SOLO_IO = 0
/**
 * The Int consent keys fall into two ranges, 0 to 2 and 10 to 12. The ranges do not overlap, so
 * one Int can stand for a value from either group without ambiguity.
 */
const val CONSENSO_SOLO_IO_AND_MEDICO = 1
const val CONSENSO_TUTTI = 2

const val CONSENSO_ALIMENTAZIONE = 10
const val CONSENSO_CONSEGNA = 11
const val CONSENSO_STORICO = 12

/**
 * -Consenso Visibilita
 */
const val VISIBILITA_CONSENSO_TUTTI = "TUTTI"
/**
 * String forms of visibility levels, separate from the Int consent keys above.
 */
const val VISIBILITA_CONSENSO_IO_AND_MEDICO = "MMG_PLS"

const val AUTHORIZATION = "authorization"
const val BASIC = "basic"

const val CHANNEL_ONLINE = "ONLINE"
const val CHANNEL_ALTRO = "ALTRO"
/**
 * Link relation URI, written in the same form as the system URIs above.
 */
const val RELATION_ALL_DOC = "http://salute.regione.emilia-romagna.it/fhir-link-relations/all_doc_app"

const val UID_EXPIRATION = "uidExpiration"
