/*
 * Room database stored as camera_watermark, built once on first access to instance. It supplies a
 * migration from schema version 2 to 3. Global.init must run before that first access, or reading
 * the application throws.
 */
package com.xiaomi.cloudwatermark.database.base

import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.xiaomi.base.Global

abstract class WatermarkDatabase : RoomDatabase() {

    companion object {
        /**
         * By default lazy is synchronized, so concurrent first accesses still build a single
         * database.
         */
        private val instance by lazy {
            Room.databaseBuilder(
                Global.application,
                WatermarkDatabase::class.java,
                "camera_watermark"
            )
                .addMigrations(MIGRATION_2_3)
                .build()
        }

        // MIGRATE
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // The statement has no IF NOT EXISTS, so it assumes version 2 lacks this table;
                // otherwise the upgrade fails.
                database.execSQL("CREATE TABLE `watermark_resource_downloads` (`id` INTEGER NOT NULL, `watermarkId` INTEGER NOT NULL, `savedPath` TEXT NOT NULL, `md5` TEXT NOT NULL, PRIMARY KEY(`id`))")
            }
        }
    }
}
