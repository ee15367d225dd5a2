/*
 * Abstract RoomDatabase subclass whose body holds only an empty companion object.
 */
package com.miui.camerainfra.cloudconfig.data.cache.disk

import androidx.room.RoomDatabase

abstract class CloudConfigDatabase : RoomDatabase() {
    companion object
}
