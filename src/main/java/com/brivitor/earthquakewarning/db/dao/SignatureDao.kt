/*
 * Saves signature rows with replace-on-conflict, reads all of them, and deletes them all at once.
 */
package com.brivitor.earthquakewarning.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy.REPLACE
import androidx.room.Query
import com.brivitor.earthquakewarning.db.entity.SignatureEntity

@Dao
interface SignatureDao {

    /**
     * A row whose primary key already exists overwrites the stored one.
     */
    @Insert(onConflict = REPLACE)
    fun insertAll(vararg signs: SignatureEntity)

    @Query("SELECT * FROM tb_signature")
    fun getSignatures(): List<SignatureEntity>

    @Query("DELETE FROM tb_signature")
    fun delete()
}
