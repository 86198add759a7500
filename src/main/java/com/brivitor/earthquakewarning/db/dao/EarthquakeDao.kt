/*
 * Room queries on tb_earthquake, keyed by event_id. Most reads and the upload update are limited
 * to rows whose mark is -1 and filter by the typical and upload flags, which Room stores as
 * integers 0 and 1.
 */
package com.brivitor.earthquakewarning.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import com.brivitor.earthquakewarning.db.entity.EarthquakeEntity

@Dao
interface EarthquakeDao {
    @Insert
    fun insert(studentEntity: EarthquakeEntity)

    @Delete
    fun delete(studentEntity: EarthquakeEntity)

    @Query("SELECT * FROM tb_earthquake WHERE event_id = :id")
    fun getAllById(id: Long): MutableList<EarthquakeEntity>

    /**
     * Sorts ascending by mark.
     */
    @Query("SELECT * FROM tb_earthquake WHERE event_id = :id ORDER BY mark")
    fun getAllByIdDesc(id: Long): MutableList<EarthquakeEntity>

    /**
     * Changes only the mark -1 rows of the given event; other rows of that event keep their upload
     * value.
     */
    @Query("UPDATE tb_earthquake SET upload = :upload WHERE event_id = :event_id AND mark = -1 ")
    fun update(upload: Boolean, event_id: Long)

    @Query("SELECT * FROM tb_earthquake WHERE mark = -1 AND typical = :typical")
    fun getMyEarthquake(typical : Boolean): MutableList<EarthquakeEntity>

    @Query("SELECT * FROM tb_earthquake WHERE mark = -1 AND typical = :typical ORDER BY event_id DESC")
    fun getTypicalEarthquake(typical : Boolean): MutableList<EarthquakeEntity>

    /**
     * The limit makes the list hold at most one row, the one with the highest event_id, or none.
     */
    @Query("SELECT * FROM tb_earthquake WHERE mark = -1 AND typical = :typical ORDER BY event_id DESC limit 1")
    fun getAll(typical : Boolean): MutableList<EarthquakeEntity>

    @Query("SELECT * FROM tb_earthquake WHERE mark = -1 AND typical = :typical AND upload = :upload")
    fun getMyEarthquakeUpload(typical : Boolean, upload: Boolean): MutableList<EarthquakeEntity>

    /**
     * upload = 1 matches rows whose upload flag is true.
     */
    @Query("SELECT * FROM tb_earthquake WHERE mark = -1 AND upload = 1 AND typical = :typical AND event_id = :id")
    fun getMyEarthquakeById(id: Long, typical : Boolean): MutableList<EarthquakeEntity>

}
