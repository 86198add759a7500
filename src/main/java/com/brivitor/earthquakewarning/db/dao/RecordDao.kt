/*
 * Stores upload records, lists twenty by id, wipes the table and reads the latest-inserted row's
 * id.
 */
package com.brivitor.earthquakewarning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.brivitor.earthquakewarning.db.entity.RecordEntity

@Dao
interface RecordDao {

    @Insert
    fun insertAll(vararg history: RecordEntity)

    @Query("SELECT * FROM tb_record order by id desc limit 20")
    fun getRecords(): List<RecordEntity>

    /**
     * Removes every record: logout clears the account's upload records.
     */
    @Query("DELETE FROM tb_record")
    fun delete()

    /**
     * Picks the latest row by pid but returns its id column.
     */
    @Query("SELECT id FROM tb_record order by pid desc limit 1")
    fun getMaxRecords(): Int
}
