/*
 * On process start, stores itself for static access, creates a shared FHIR context for the HL7
 * DSTU2 model, then builds the Dagger graph with a ContextModule that wraps this application.
 */
package calvidex.it.ersalute

import calvidex.it.ersalute.modules.ContextModule
import android.app.Application
import ca.uhn.fhir.context.FhirContext
import ca.uhn.fhir.context.FhirVersionEnum
import ca.uhn.fhir.context.PerformanceOptionsEnum

class ErApplication : Application() {

    companion object {
        lateinit var instance : ErApplication
    }

    lateinit var component: SingletonComponent
    lateinit var fhirContext: FhirContext

    override fun onCreate() {
        super.onCreate()
        // This must run before any Injector.get() call, because reading a lateinit property before
        // it is assigned throws.
        instance = this

        fhirContext = FhirContext(FhirVersionEnum.DSTU2_HL7ORG)
        fhirContext.setPerformanceOptions(listOf(PerformanceOptionsEnum.DEFERRED_MODEL_SCANNING))

        component = DaggerSingletonComponent.builder()
            .contextModule(ContextModule(this)).build()
    }
}
