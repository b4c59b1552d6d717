/*
 * Sets up process-wide services once at startup: preference storage, debug logging, and the Koin
 * container that holds every feature's dependency module. Kotpref gets its context first, so
 * preference objects can be read while Koin builds modules and screens start.
 */
package solmerix.target.augmetic.warrior

import android.app.Application
import solmerix.target.augmetic.warrior.di.appModule
import solmerix.target.augmetic.warrior.di.latestVideoModule
import solmerix.target.augmetic.warrior.di.loginModule
import solmerix.target.augmetic.warrior.di.mainModule
import solmerix.target.augmetic.warrior.di.profileModule
import solmerix.target.augmetic.warrior.di.subjectVideosModule
import com.chibatching.kotpref.Kotpref
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import timber.log.Timber

class WarriorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Kotpref.init(this)
        Timber.plant(Timber.DebugTree())
        startKoin {
            androidContext(this@WarriorApplication)
            // A module left out of this list makes injection fail for its types. Calling startKoin
            // twice in one process throws, which is why the tests call stopKoin after each run.
            modules(appModule, loginModule, mainModule, profileModule, latestVideoModule, subjectVideosModule)
        }
    }
}
