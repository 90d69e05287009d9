/*
 * Builds DataStores over SharedPreferences files picked by name, private to the app; the companion
 * holds one shared factory.
 */
package keyvalue

import android.content.Context

class DataStoreFactory {

    fun createStore(context: Context, name: String): DataStore {
        return DataStore(context.getSharedPreferences(name, Context.MODE_PRIVATE))
    }

    companion object {
        private val default = DataStoreFactory()

        fun defaultFactory(): DataStoreFactory = default
    }
}
