/*
 * Room database with one table, Test, at schema version 1, exposed as a process-wide singleton
 * through getInstance. Double-checked locking on a volatile field makes sure only one instance is
 * built. When the stored version does not match, the builder drops and recreates the tables
 * instead of migrating them.
 */
package calvidex.it.ersalute.database

import calvidex.it.ersalute.model.Test
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [Test::class], version = 1)
abstract class ERSaluteDatabase: RoomDatabase() {

    private val STARTVERSION = 1
    private val ENDVERSION = 1

    abstract fun testDao(): TestDao

    val MIGRATE_ALL: Migration = object : Migration(STARTVERSION, ENDVERSION) {
        override fun migrate(database: SupportSQLiteDatabase) {
        }
    }

    companion object {

        @Volatile
        private var INSTANCE: ERSaluteDatabase? = null


        fun getInstance(context: Context): ERSaluteDatabase {
            if (INSTANCE == null) {
                synchronized(ERSaluteDatabase::class) {
                    // Passing applicationContext means the static field never keeps a
                    // shorter-lived Context, such as an Activity, alive.
                    if (INSTANCE == null) INSTANCE = Room.databaseBuilder(context.applicationContext,
                        ERSaluteDatabase::class.java, "erSaluteDB.db")
                        .fallbackToDestructiveMigration()
                        .allowMainThreadQueries()
                        .build()
                }
            }

            return INSTANCE!!
        }
    }
}
