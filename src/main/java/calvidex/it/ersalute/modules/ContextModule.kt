/*
 * Dagger module that provides the Application given at construction, both as itself and as its
 * application Context.
 */
package calvidex.it.ersalute.modules

import android.app.Application
import android.content.Context
import dagger.Module
import dagger.Provides

@Module
class ContextModule(private val appContext: Application) {

    @Provides
    fun application() = appContext

    @Provides
    fun appContext(): Context = appContext.applicationContext
}
