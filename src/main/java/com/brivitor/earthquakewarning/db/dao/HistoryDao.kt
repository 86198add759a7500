/*
 * Caches history rows, reads them back in pages ordered newest update first, and clears the whole
 * table.
 */
package com.brivitor.earthquakewarning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.brivitor.earthquakewarning.db.entity.HistoryEntity

@Dao
interface HistoryDao {

    /**
     * A row with an existing event_id replaces the stored one instead of failing.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(vararg history: HistoryEntity)

    /**
     * 获取历史数据
     * 分页
     *
     *
     * :index
     * :limit
     */
    @Query("SELECT * FROM tb_history order by update_at desc limit :limit OFFSET :index")
    fun getHistory(index : Int, limit : Int): List<HistoryEntity>

    @Query("DELETE FROM tb_history")
    fun delete()
}
