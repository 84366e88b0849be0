/*
 * Implements ReceiptDao on top of a RoomDatabase by running SQL against the receipts,
 * receipt_items and folders tables and turning each result row into a Receipt, ReceiptItem or
 * Folder. Writes go through entity adapters or prepared DELETE statements inside performSuspending
 * write transactions. One-shot reads use read-only performSuspending calls. Observable reads use
 * createFlow, which runs the query again whenever a listed table changes. Every public read
 * prepares a statement, binds any arguments, resolves column indices by name, steps through the
 * rows and closes the statement in a finally block. getAllReceiptsWithItems pairs receipts with
 * their items by first collecting receipt ids and then calling fetchReceiptItemsByReceiptId, which
 * loads the items for all those ids in IN queries and splits large key sets into batches.
 */
package com.pelvevio.kuitvakka.data

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds one adapter per entity operation, each built once with the DAO. Each method gets its
 * connection from db for the length of a single call and does not keep it afterwards.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
class ReceiptDao_Impl(
  private val db: RoomDatabase
) : ReceiptDao {
  /**
   * Used by insertReceipt. insertAndReturnId returns the row id of the new receipt, which is the
   * value a ReceiptItem's receiptId must hold for the item queries below to find it.
   */
  private val insertAdapterOfReceipt: EntityInsertAdapter<Receipt> = ReceiptInsertAdapter()

  /**
   * Used by insertReceiptItem through insert, which returns nothing, so the id of a new item never
   * reaches the caller.
   */
  private val insertAdapterOfReceiptItem: EntityInsertAdapter<ReceiptItem> =
      ReceiptItemInsertAdapter()

  /**
   * Used by insertFolder. The returned row id is the value that getReceiptsByFolder compares with
   * a receipt's folderId.
   */
  private val insertAdapterOfFolder: EntityInsertAdapter<Folder> = FolderInsertAdapter()

  /**
   * The delete and update adapters each take a whole entity. Their handle calls run inside the
   * write transaction opened by the calling method.
   */
  private val deleteAdapterOfReceipt: EntityDeleteOrUpdateAdapter<Receipt> = ReceiptDeleteAdapter()

  private val deleteAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder> = FolderDeleteAdapter()

  /**
   * Update adapters share the EntityDeleteOrUpdateAdapter type with the delete adapters, so the
   * compiler would not catch the two being swapped; doing so would turn an update into a delete.
   */
  private val updateAdapterOfReceipt: EntityDeleteOrUpdateAdapter<Receipt> = ReceiptUpdateAdapter()

  private val updateAdapterOfFolder: EntityDeleteOrUpdateAdapter<Folder> = FolderUpdateAdapter()

  /**
   * performSuspending(db, false, true) runs the block on a writable connection inside a
   * transaction. The Long returned is the id SQLite reports for the inserted row.
   */
  override suspend fun insertReceipt(receipt: Receipt): Long = performSuspending(db, false, true) {
      _connection ->
    val _result: Long = insertAdapterOfReceipt.insertAndReturnId(_connection, receipt)
    _result
  }

  /**
   * Runs in the same kind of write transaction as insertReceipt, but returns Unit. To learn an
   * item's id, the caller must read it back, for example through getItemsForReceipt.
   */
  override suspend fun insertReceiptItem(item: ReceiptItem): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfReceiptItem.insert(_connection, item)
  }

  /**
   * Same write path as insertReceipt, applied to a Folder; the caller receives the id of the new
   * folder row.
   */
  override suspend fun insertFolder(folder: Folder): Long = performSuspending(db, false, true) {
      _connection ->
    val _result: Long = insertAdapterOfFolder.insertAndReturnId(_connection, folder)
    _result
  }

  /**
   * The row count that handle reports is not passed on, so a receipt that matches no row returns
   * normally and gives no signal.
   */
  override suspend fun deleteReceipt(receipt: Receipt): Unit = performSuspending(db, false, true) {
      _connection ->
    deleteAdapterOfReceipt.handle(_connection, receipt)
  }

  override suspend fun deleteFolder(folder: Folder): Unit = performSuspending(db, false, true) {
      _connection ->
    deleteAdapterOfFolder.handle(_connection, folder)
  }

  /**
   * Once the write transaction commits, any createFlow query that observes receipts runs again and
   * emits the updated row.
   */
  override suspend fun updateReceipt(receipt: Receipt): Unit = performSuspending(db, false, true) {
      _connection ->
    updateAdapterOfReceipt.handle(_connection, receipt)
  }

  override suspend fun updateFolder(folder: Folder): Unit = performSuspending(db, false, true) {
      _connection ->
    updateAdapterOfFolder.handle(_connection, folder)
  }

  /**
   * Emits every receipt with its items, newest date first, and emits again whenever receipts or
   * receipt_items changes. The true second argument to createFlow runs both passes and the item
   * fetch in one transaction, so the items belong to the same snapshot as the receipt rows.
   */
  override fun getAllReceiptsWithItems(): Flow<List<ReceiptWithItems>> {
    // id DESC breaks ties between receipts on the same date. Dates 500, 500 and 400 with ids 2, 9
    // and 4 come out in id order 9, 2, 4.
    val _sql: String = "SELECT * FROM receipts ORDER BY date DESC, id DESC"
    return createFlow(db, true, arrayOf("receipt_items", "receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        // Maps each receipt id to the list its items will be appended to. LongSparseArray keeps
        // its keys sorted and stores them as primitive longs.
        val _collectionItems: LongSparseArray<MutableList<ReceiptItem>> = LongSparseArray()
        // The first pass only registers each receipt id with an empty list. The containsKey check
        // keeps a list that is already present instead of replacing it.
        while (_stmt.step()) {
          val _tmpKey: Long = _stmt.getLong(_columnIndexOfId)
          if (!_collectionItems.containsKey(_tmpKey)) {
            _collectionItems.put(_tmpKey, ArrayList<ReceiptItem>())
          }
        }
        // Rewinds the same statement so the second pass sees the rows again. Without this, the
        // second step loop would return false at once and the result would be empty.
        _stmt.reset()
        // Fills the lists in _collectionItems in place before any ReceiptWithItems is built, so
        // the second pass only looks them up. Example: ids 3 and 7, with items only for 7, leave 3
        // mapped to an empty list rather than to a missing key.
        fetchReceiptItemsByReceiptId(_connection, _collectionItems)
        val _result: MutableList<ReceiptWithItems> = ArrayList<ReceiptWithItems>()
        // The second pass builds a Receipt from each row. The Receipt constructor call is
        // positional, so its argument order must match the parameter order.
        while (_stmt.step()) {
          val _tmpReceipt: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          // warrantyMonths, warrantyExpiryDate and folderId are the only nullable receipt columns.
          // Each is checked with isNull first, because getLong on a NULL cell would give 0, not
          // null.
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            // The value is read as a 64-bit Long and narrowed with toInt, which keeps only the low
            // 32 bits.
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _tmpReceipt =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          val _tmpItemsCollection: MutableList<ReceiptItem>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // Every id met in the second pass was put into the map during the first pass, so this
          // lookup finds a list. The error branch fires only if the two passes saw different rows.
          val _item_1: MutableList<ReceiptItem>? = _collectionItems.get(_tmpKey_1)
          if (_item_1 == null) {
            error("Required value was null.".toString())
          } else {
            _tmpItemsCollection = _item_1
          }
          val _item: ReceiptWithItems = ReceiptWithItems(_tmpReceipt,_tmpItemsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column is missing or a row fails
        // to convert.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same ordering as getAllReceiptsWithItems but observes only receipts, so changes to
   * items do not cause a new emission. The false argument skips a wrapping transaction, since
   * there is only one query.
   */
  override fun getAllReceipts(): Flow<List<Receipt>> {
    val _sql: String = "SELECT * FROM receipts ORDER BY date DESC, id DESC"
    return createFlow(db, false, arrayOf("receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // getColumnIndexOrThrow fails the query as soon as a named column is missing, instead of
        // letting a later read use a wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<Receipt> = ArrayList<Receipt>()
        // Builds one Receipt per row in query order. An empty table gives an empty list, never
        // null.
        while (_stmt.step()) {
          val _item: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _item =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the matching receipt, or null when none exists. The query runs again after every change
   * to the receipts table, including changes to other rows.
   */
  override fun getReceiptByIdFlow(id: Long): Flow<Receipt?> {
    val _sql: String = "SELECT * FROM receipts WHERE id = ?"
    return createFlow(db, false, arrayOf("receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // Placeholders are numbered from 1, following SQLite's binding convention.
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: Receipt?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _result =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getReceiptByIdFlow. performSuspending(db, true, false) runs it on a read-only
   * connection with no transaction and returns a single value instead of a stream.
   */
  override suspend fun getReceiptById(id: Long): Receipt? {
    val _sql: String = "SELECT * FROM receipts WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: Receipt?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _result =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over three receipt columns. SQLite's LIKE ignores case for ASCII letters, and
   * a % or _ in the query acts as a wildcard. Example: the query cafe becomes '%cafe%' in each
   * clause. An empty query gives '%%', which matches every receipt with a non-null storeName,
   * category or tags.
   */
  override fun searchReceipts(query: String): Flow<List<Receipt>> {
    val _sql: String = "SELECT * FROM receipts WHERE storeName LIKE '%' || ? || '%' OR category LIKE '%' || ? || '%' OR tags LIKE '%' || ? || '%' ORDER BY date DESC, id DESC"
    return createFlow(db, false, arrayOf("receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same query is bound once per ? placeholder. The binds must stay in step with the
        // three placeholders: an unbound parameter is NULL in SQLite, and its clause would then
        // match nothing.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<Receipt> = ArrayList<Receipt>()
        while (_stmt.step()) {
          val _item: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _item =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Extends searchReceipts to item names. The LEFT JOIN keeps receipts that have no items, and
   * DISTINCT reduces the one-row-per-item output of the join back to one row per receipt. Example:
   * a receipt whose storeName matches and that has two items joins to two matching rows but is
   * returned once.
   */
  override fun deepSearchReceipts(query: String): Flow<List<Receipt>> {
    // category is qualified with receipts because receipt_items has its own category column;
    // storeName and tags exist only in receipts. trimMargin removes the leading | margins before
    // the SQL is prepared.
    val _sql: String = """
        |
        |        SELECT DISTINCT receipts.* FROM receipts 
        |        LEFT JOIN receipt_items ON receipts.id = receipt_items.receiptId
        |        WHERE storeName LIKE '%' || ? || '%' 
        |        OR receipts.category LIKE '%' || ? || '%' 
        |        OR tags LIKE '%' || ? || '%'
        |        OR receipt_items.name LIKE '%' || ? || '%'
        |        ORDER BY date DESC, id DESC
        |    
        """.trimMargin()
    // Both tables are observed, so adding, changing or removing an item runs the search again.
    return createFlow(db, false, arrayOf("receipts", "receipt_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Four binds fill the four placeholders in the order they appear in the SQL.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<Receipt> = ArrayList<Receipt>()
        while (_stmt.step()) {
          val _item: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _item =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has no ORDER BY, so items come back in whatever order SQLite scans them. Observes only
   * receipt_items.
   */
  override fun getItemsForReceipt(receiptId: Long): Flow<List<ReceiptItem>> {
    val _sql: String = "SELECT * FROM receipt_items WHERE receiptId = ?"
    return createFlow(db, false, arrayOf("receipt_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<ReceiptItem> = ArrayList<ReceiptItem>()
        while (_stmt.step()) {
          val _item: ReceiptItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item =
              ReceiptItem(_tmpId,_tmpReceiptId,_tmpName,_tmpPrice,_tmpCategory,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of every item across all receipts on a read-only connection, in no particular
   * order.
   */
  override suspend fun getAllReceiptItems(): List<ReceiptItem> {
    val _sql: String = "SELECT * FROM receipt_items"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReceiptId: Int = getColumnIndexOrThrow(_stmt, "receiptId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPrice: Int = getColumnIndexOrThrow(_stmt, "price")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _result: MutableList<ReceiptItem> = ArrayList<ReceiptItem>()
        while (_stmt.step()) {
          val _item: ReceiptItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item =
              ReceiptItem(_tmpId,_tmpReceiptId,_tmpName,_tmpPrice,_tmpCategory,_tmpQuantity)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot counterpart of getAllReceipts with no ordering, returned as a plain list instead of a
   * Flow.
   */
  override suspend fun getAllReceiptsStatic(): List<Receipt> {
    val _sql: String = "SELECT * FROM receipts"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<Receipt> = ArrayList<Receipt>()
        while (_stmt.step()) {
          val _item: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _item =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns folders sorted by name. Only the folders table is observed, so moving a receipt into a
   * folder does not cause a new emission here.
   */
  override fun getAllFolders(): Flow<List<Folder>> {
    val _sql: String = "SELECT * FROM folders ORDER BY name ASC"
    return createFlow(db, false, arrayOf("folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfDateCreated: Int = getColumnIndexOrThrow(_stmt, "dateCreated")
        val _result: MutableList<Folder> = ArrayList<Folder>()
        while (_stmt.step()) {
          val _item: Folder
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpDateCreated: Long
          _tmpDateCreated = _stmt.getLong(_columnIndexOfDateCreated)
          _item = Folder(_tmpId,_tmpName,_tmpDescription,_tmpDateCreated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A receipt with a NULL folderId never matches, because NULL = ? is never true in SQL. There is
   * no ORDER BY.
   */
  override fun getReceiptsByFolder(folderId: Long): Flow<List<Receipt>> {
    val _sql: String = "SELECT * FROM receipts WHERE folderId = ?"
    return createFlow(db, false, arrayOf("receipts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, folderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfStoreName: Int = getColumnIndexOrThrow(_stmt, "storeName")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfImagePaths: Int = getColumnIndexOrThrow(_stmt, "imagePaths")
        val _columnIndexOfWarrantyMonths: Int = getColumnIndexOrThrow(_stmt, "warrantyMonths")
        val _columnIndexOfWarrantyExpiryDate: Int = getColumnIndexOrThrow(_stmt,
            "warrantyExpiryDate")
        val _columnIndexOfCurrency: Int = getColumnIndexOrThrow(_stmt, "currency")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _result: MutableList<Receipt> = ArrayList<Receipt>()
        while (_stmt.step()) {
          val _item: Receipt
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpStoreName: String
          _tmpStoreName = _stmt.getText(_columnIndexOfStoreName)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpImagePaths: String
          _tmpImagePaths = _stmt.getText(_columnIndexOfImagePaths)
          val _tmpWarrantyMonths: Int?
          if (_stmt.isNull(_columnIndexOfWarrantyMonths)) {
            _tmpWarrantyMonths = null
          } else {
            _tmpWarrantyMonths = _stmt.getLong(_columnIndexOfWarrantyMonths).toInt()
          }
          val _tmpWarrantyExpiryDate: Long?
          if (_stmt.isNull(_columnIndexOfWarrantyExpiryDate)) {
            _tmpWarrantyExpiryDate = null
          } else {
            _tmpWarrantyExpiryDate = _stmt.getLong(_columnIndexOfWarrantyExpiryDate)
          }
          val _tmpCurrency: String
          _tmpCurrency = _stmt.getText(_columnIndexOfCurrency)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          _item =
              Receipt(_tmpId,_tmpStoreName,_tmpAmount,_tmpDate,_tmpCategory,_tmpTags,_tmpImagePaths,_tmpWarrantyMonths,_tmpWarrantyExpiryDate,_tmpCurrency,_tmpFolderId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by id value without loading the Receipt first. An id with no row deletes nothing and
   * raises no error.
   */
  override suspend fun deleteReceiptById(id: Long): Unit {
    val _sql: String = "DELETE FROM receipts WHERE id = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, id)
        // A single step executes the DELETE; there are no result rows to iterate.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every receipt row with one statement inside a write transaction. This SQL does not
   * touch receipt_items rows.
   */
  override suspend fun deleteAllReceipts(): Unit {
    val _sql: String = "DELETE FROM receipts"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the items of one receipt. A receiptId with no items deletes nothing.
   */
  override suspend fun deleteItemsForReceipt(receiptId: Long): Unit {
    val _sql: String = "DELETE FROM receipt_items WHERE receiptId = ?"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, receiptId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Loads the items for every key in _map and appends each item to the list stored under its
   * receiptId, changing those lists in place. It returns nothing and relies on the caller having
   * put a list under each key beforehand.
   */
  private fun fetchReceiptItemsByReceiptId(_connection: SQLiteConnection, _map:
      LongSparseArray<MutableList<ReceiptItem>>) {
    // With no keys there is nothing to look up, and returning here avoids preparing an IN () with
    // no placeholders.
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are fetched in batches
    if (_map.size() > 999) {
      // recursiveFetchLongSparseArray splits the keys into chunks of at most 999 and calls this
      // method again for each chunk. This keeps every IN list within SQLite's classic limit on
      // bound parameters. For example, 2500 keys run as batches of 999, 999 and 502.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        fetchReceiptItemsByReceiptId(_connection, _tmpMap)
      }
      // Returning here keeps the full key set from also being sent as one oversized statement.
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`receiptId`,`name`,`price`,`category`,`quantity` FROM `receipt_items` WHERE `receiptId` IN (")
    val _inputSize: Int = _map.size()
    // Appends one ? per key, separated by commas; three keys give IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Binds the keys in the array's ascending key order, starting at index 1, so placeholder n
    // carries keyAt(n-1).
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // Looked up by name as a guard. If the column were absent, every list would stay as it was,
      // which in getAllReceiptsWithItems means empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "receiptId")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed positions follow the column list written in the SELECT above. Reordering that
      // list without updating these values would read the wrong columns.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfReceiptId: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfPrice: Int = 3
      val _columnIndexOfCategory: Int = 4
      val _columnIndexOfQuantity: Int = 5
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // The IN clause limits rows to the bound keys; the null check still skips any row whose
        // key is absent from this map.
        val _tmpRelation: MutableList<ReceiptItem>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: ReceiptItem
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReceiptId: Long
          _tmpReceiptId = _stmt.getLong(_columnIndexOfReceiptId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpQuantity: Double
          _tmpQuantity = _stmt.getDouble(_columnIndexOfQuantity)
          _item_1 =
              ReceiptItem(_tmpId,_tmpReceiptId,_tmpName,_tmpPrice,_tmpCategory,_tmpQuantity)
          // Appending to the list taken from the map is how results reach the caller. In a batched
          // run, the chunk map holds the same list objects as the full map, so each chunk's items
          // land in the caller's lists.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no type converters. Every column in this DAO is read directly as a Long, Double or
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
