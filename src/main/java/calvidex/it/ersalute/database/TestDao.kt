/*
 * Room DAO for Test rows. Inserts replace a row that has the same primary key, and reads return
 * LiveData that emits again whenever the table changes.
 */
package calvidex.it.ersalute.database

import calvidex.it.ersalute.model.Test
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface TestDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: Test)

    @Delete
    fun delete(entity: Test)

    /**
     * Title is the primary key, so this matches at most one row and emits null when there is none.
     */
    @Query("SELECT * FROM Test WHERE Title = :title")
    fun observeTest(title: String): LiveData<Test>

    @Query("SELECT * FROM Test")
    fun observeTests(): LiveData<List<Test>>
}
