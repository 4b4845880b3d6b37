/*
 * Builds and hands out one shared Room database, stored in Tasks.db, over four entity tables and
 * three link tables. Callers must run createAndGetInstance once with a Context before any
 * getInstance call, since getInstance only returns what that first call stored. Both functions
 * share one lock and one cached instance, so the database is built at most once per process. The
 * schema is version 5, and opening an older file makes Room run one of the hand-written ALTER
 * TABLE migrations registered at build time.
 */
package com.zaldarel.swifttask.model.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.zaldarel.swifttask.model.database.dao.CategoryDAO
import com.zaldarel.swifttask.model.database.dao.DateDAO
import com.zaldarel.swifttask.model.database.dao.LocationDAO
import com.zaldarel.swifttask.model.database.dao.TaskCategoryDAO
import com.zaldarel.swifttask.model.database.dao.TaskDAO
import com.zaldarel.swifttask.model.database.dao.TaskDateDAO
import com.zaldarel.swifttask.model.database.dao.TaskLocationDAO

/**
 * exportSchema is false, so Room writes no schema file. No destructive fallback is set, so raising
 * version above 5 without a migration from each older version makes opening an existing file fail.
 */
@Database(entities = [Task::class, Date::class, Location::class, Category::class,
    TaskDate::class, TaskLocation::class, TaskCategory::class],
    version = 5, exportSchema = false)
abstract class AppDatabase: RoomDatabase() {
    abstract fun taskDao(): TaskDAO
    abstract fun dateDao(): DateDAO
    abstract fun locationDao(): LocationDAO
    abstract fun categoryDao(): CategoryDAO
    abstract fun taskDateDao(): TaskDateDAO
    abstract fun taskLocationDao(): TaskLocationDAO
    abstract fun taskCategoryDao(): TaskCategoryDAO

    companion object {
        /**
         * Null until createAndGetInstance first runs and never reset afterwards, so every later
         * call gets the same object.
         */
        private var instance: AppDatabase? = null
        private val lock = Any() // Get lock to synchronize instance generation

        /**
         * Builds the database only when none exists yet and returns it either way; the Context
         * passed on later calls is ignored. Running inside the lock keeps two threads from both
         * seeing null and building two databases on the same file.
         */
        fun createAndGetInstance(context: Context) = synchronized(lock) {
            if (instance == null) {

                // File name in the app's database directory; changing it opens a new, empty
                // database instead of the old one.
                val DB_NAME = "Tasks.db"

                //Migrating to newer version
                val MIGRATION_1_2 = object : Migration(1, 2) {
                    // SQLite needs a DEFAULT to add a NOT NULL column to a table with rows, so
                    // every existing row gets 0 or the given time string.
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE categories ADD COLUMN from_time TEXT NOT NULL DEFAULT '00:00'")
                        database.execSQL("ALTER TABLE categories ADD COLUMN to_time TEXT NOT NULL DEFAULT '24:00'")
                    }
                }
                // Room picks, from the installed version, the migration that jumps furthest toward
                // the target. Each direct migration therefore repeats every step of the shorter
                // ones it spans; for example, a version 1 file opened at version 5 runs only
                // MIGRATION_1_5.
                val MIGRATION_1_3 = object : Migration(1, 3) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE categories ADD COLUMN from_time TEXT NOT NULL DEFAULT '00:00'")
                        database.execSQL("ALTER TABLE categories ADD COLUMN to_time TEXT NOT NULL DEFAULT '24:00'")
                    }
                }

                // Adds the two tasks columns that separate version 2 from version 3.
                val MIGRATION_2_3 = object : Migration(2, 3) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                    }
                }

                // Same steps as MIGRATION_1_3 plus interval_type, reaching version 4 in one pass.
                val MIGRATION_1_4 = object : Migration(1, 4) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE categories ADD COLUMN from_time TEXT NOT NULL DEFAULT '00:00'")
                        database.execSQL("ALTER TABLE categories ADD COLUMN to_time TEXT NOT NULL DEFAULT '24:00'")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                    }
                }

                val MIGRATION_2_4 = object : Migration(2, 4) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                    }
                }

                // Smallest step to version 4: only interval_type is new.
                val MIGRATION_3_4 = object : Migration(3, 4) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                    }
                }

                // Runs every ALTER from version 1 through 5 in one pass. latlng is nullable TEXT,
                // so it needs no default and old rows get NULL.
                val MIGRATION_1_5 = object : Migration(1, 5) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_pinned INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE categories ADD COLUMN from_time TEXT NOT NULL DEFAULT '00:00'")
                        database.execSQL("ALTER TABLE categories ADD COLUMN to_time TEXT NOT NULL DEFAULT '24:00'")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE locations ADD COLUMN latlng TEXT")
                    }
                }

                val MIGRATION_2_5 = object : Migration(2, 5) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN is_recurring INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_day INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE locations ADD COLUMN latlng TEXT")
                    }
                }

                // A version 3 file still lacks interval_type and latlng, so both are added here.
                val MIGRATION_3_5 = object : Migration(3, 5) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE tasks ADD COLUMN interval_type INTEGER NOT NULL DEFAULT 0")
                        database.execSQL("ALTER TABLE locations ADD COLUMN latlng TEXT")
                    }
                }

                val MIGRATION_4_5 = object : Migration(4, 5) {
                    override fun migrate(database: SupportSQLiteDatabase) {
                        database.execSQL("ALTER TABLE locations ADD COLUMN latlng TEXT")
                    }
                }

                // applicationContext keeps the singleton from holding on to an Activity. Each
                // addMigrations call registers one path, and a file whose version has no
                // registered path throws on open.
                instance = Room.databaseBuilder(context.applicationContext,
                    AppDatabase::class.java,
                    DB_NAME)
                    .addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_1_3)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(MIGRATION_1_4)
                    .addMigrations(MIGRATION_2_4)
                    .addMigrations(MIGRATION_3_4)
                    .addMigrations(MIGRATION_1_5)
                    .addMigrations(MIGRATION_2_5)
                    .addMigrations(MIGRATION_3_5)
                    .addMigrations(MIGRATION_4_5)
                    .build()
            }
            // The !! cannot fail here, because the branch above has just set instance if it was
            // null.
            instance!!
        }


        /**
         * Throws NullPointerException if createAndGetInstance has not yet run in this process. The
         * lock makes it see an instance stored by another thread.
         */
        fun getInstance() = synchronized(lock) {
                instance!!
            }
        }

}
