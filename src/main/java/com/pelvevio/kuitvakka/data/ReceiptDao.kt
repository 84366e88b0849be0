package com.pelvevio.kuitvakka.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ReceiptDao {
    @Insert
    suspend fun insertReceipt(receipt: Receipt): Long

    @Insert
    suspend fun insertReceiptItem(item: ReceiptItem)

    @Insert
    suspend fun insertFolder(folder: Folder): Long

    @Delete
    suspend fun deleteReceipt(receipt: Receipt)

    @Delete
    suspend fun deleteFolder(folder: Folder)

    @Update
    suspend fun updateReceipt(receipt: Receipt)

    @Update
    suspend fun updateFolder(folder: Folder)

    @Transaction
    @Query("SELECT * FROM receipts ORDER BY date DESC, id DESC")
    fun getAllReceiptsWithItems(): Flow<List<ReceiptWithItems>>

    @Query("SELECT * FROM receipts ORDER BY date DESC, id DESC")
    fun getAllReceipts(): Flow<List<Receipt>>

    @Query("SELECT * FROM receipts WHERE id = :id")
    fun getReceiptByIdFlow(id: Long): Flow<Receipt?>

    @Query("SELECT * FROM receipts WHERE id = :id")
    suspend fun getReceiptById(id: Long): Receipt?

    @Query("SELECT * FROM receipts WHERE storeName LIKE '%' || :query || '%' OR category LIKE '%' || :query || '%' OR tags LIKE '%' || :query || '%' ORDER BY date DESC, id DESC")
    fun searchReceipts(query: String): Flow<List<Receipt>>

    @Query(
        """
        SELECT DISTINCT receipts.* FROM receipts 
        LEFT JOIN receipt_items ON receipts.id = receipt_items.receiptId
        WHERE storeName LIKE '%' || :query || '%' 
        OR receipts.category LIKE '%' || :query || '%' 
        OR tags LIKE '%' || :query || '%'
        OR receipt_items.name LIKE '%' || :query || '%'
        ORDER BY date DESC, id DESC
    """
    )
    fun deepSearchReceipts(query: String): Flow<List<Receipt>>

    @Query("SELECT * FROM receipt_items WHERE receiptId = :receiptId")
    fun getItemsForReceipt(receiptId: Long): Flow<List<ReceiptItem>>

    @Query("SELECT * FROM receipt_items")
    suspend fun getAllReceiptItems(): List<ReceiptItem>

    @Query("SELECT * FROM receipts")
    suspend fun getAllReceiptsStatic(): List<Receipt>

    @Query("SELECT * FROM folders ORDER BY name ASC")
    fun getAllFolders(): Flow<List<Folder>>

    @Query("SELECT * FROM receipts WHERE folderId = :folderId")
    fun getReceiptsByFolder(folderId: Long): Flow<List<Receipt>>

    @Query("DELETE FROM receipts WHERE id = :id")
    suspend fun deleteReceiptById(id: Long)

    @Query("DELETE FROM receipts")
    suspend fun deleteAllReceipts()

    @Query("DELETE FROM receipt_items WHERE receiptId = :receiptId")
    suspend fun deleteItemsForReceipt(receiptId: Long)
}
