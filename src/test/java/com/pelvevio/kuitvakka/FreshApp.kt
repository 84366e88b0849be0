package com.pelvevio.kuitvakka

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.pelvevio.kuitvakka.data.AppDatabase
import com.pelvevio.kuitvakka.data.dataStore
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric

/**
 * Each test starts as a fresh install would: no cached database, empty settings, and WorkManager
 * initialised from the app's manifest by androidx.startup, as Android does before MainActivity.
 */
class FreshApp(private val settings: suspend (Context) -> Unit = {}) : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        runBlocking {
            context.dataStore.edit { it.clear() }
            settings(context)
        }
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.pelvevio.kuitvakka.androidx-startup")
    }

    val dao get() = AppDatabase.getDatabase(context).receiptDao()
}
