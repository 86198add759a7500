/*
 * Stores notices, lists the latest ten, removes the newest insert and reads its id.
 */
package com.brivitor.earthquakewarning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brivitor.earthquakewarning.db.entity.NoticeEntity

@Dao
interface NoticeDao {

    @Insert
    fun insertAll(vararg history: NoticeEntity)

    /**
     * Orders by id, not by pid.
     */
    @Query("SELECT * FROM tb_notice order by id desc limit 10")
    fun getNotices(): List<NoticeEntity>

    /**
     * Deletes only the single row with the largest pid, meaning the latest insert.
     */
    @Query("DELETE FROM tb_notice where pid IN  (select pid from tb_notice order by pid desc limit 1) ")
    fun delete()


    @Query("SELECT id FROM tb_notice order by pid desc limit 1")
    fun getMaxNotices(): Int
}
