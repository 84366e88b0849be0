/*
 * Implements the abstract database for Room over the tables `receipts`, `receipt_items` and
 * `folders`. Room asks `createOpenDelegate` for an object that creates or drops the tables, turns
 * on foreign keys when a connection opens, and checks the live schema against the expected one.
 * The same three table names also feed the invalidation tracker and `clearAllTables`, so a new
 * table has to be added in every one of these places. The DAO is built lazily and shared by all
 * callers.
 */
package com.pelvevio.kuitvakka.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.Lazy
import kotlin.reflect.KClass

@Suppress(names = ["FunctionName", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * The DAO is built on the first `receiptDao()` call and reused after that. Kotlin's default
   * `lazy` is synchronized, so concurrent first calls still get one instance.
   */
  private val _receiptDao: Lazy<ReceiptDao> = lazy {
    ReceiptDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The version must match `@Database(version = 8)`. `createAllTables` stores the first hash
    // string in `room_master_table`, so it and the SQL there have to change together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "10203e15c32d2e98968a30141665fc8e", "c67c1045b24d4841d15ae71edb088083") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // `warrantyMonths`, `warrantyExpiryDate` and `folderId` allow NULL. `folderId` has no
        // foreign key, so deleting a folder leaves the receipts that pointed to it unchanged.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `storeName` TEXT NOT NULL, `amount` REAL NOT NULL, `date` INTEGER NOT NULL, `category` TEXT NOT NULL, `tags` TEXT NOT NULL, `imagePaths` TEXT NOT NULL, `warrantyMonths` INTEGER, `warrantyExpiryDate` INTEGER, `currency` TEXT NOT NULL, `folderId` INTEGER)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `receiptId` INTEGER NOT NULL, `name` TEXT NOT NULL, `price` REAL NOT NULL, `category` TEXT NOT NULL, `quantity` REAL NOT NULL, FOREIGN KEY(`receiptId`) REFERENCES `receipts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Lets the item lookups and cascade deletes find rows by `receiptId` without scanning the
        // whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_items_receiptId` ON `receipt_items` (`receiptId`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `folders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `description` TEXT NOT NULL, `dateCreated` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Uses the same string as the delegate's first constructor argument.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '10203e15c32d2e98968a30141665fc8e')")
      }

      // Drops only the entity tables. `room_master_table` is left in place and is rewritten by
      // `createAllTables`.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `receipt_items`")
        connection.execSQL("DROP TABLE IF EXISTS `folders`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite turns foreign key enforcement off for each new connection, so it must be switched
        // on at every open for the cascade on `receipt_items` to work.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step on this connection.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table it builds the expected `TableInfo`, reads the actual one with `read`, and
      // compares the two. It returns at the first mismatch with an Expected/Found message, so
      // later tables are not checked. Example: a `receipts` table missing `currency` fails here,
      // and `receipt_items` is never read.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsReceipts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, SQL type, notNull, position in the primary key (1 means first key
        // column, 0 means not a key), default value and origin.
        _columnsReceipts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("storeName", TableInfo.Column("storeName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("imagePaths", TableInfo.Column("imagePaths", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here to match the nullable columns in the CREATE statement.
        _columnsReceipts.put("warrantyMonths", TableInfo.Column("warrantyMonths", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("warrantyExpiryDate", TableInfo.Column("warrantyExpiryDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("currency", TableInfo.Column("currency", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("folderId", TableInfo.Column("folderId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceipts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesReceipts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoReceipts: TableInfo = TableInfo("receipts", _columnsReceipts, _foreignKeysReceipts, _indicesReceipts)
        val _existingReceipts: TableInfo = read(connection, "receipts")
        if (!_infoReceipts.equals(_existingReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipts(com.pelvevio.kuitvakka.data.Receipt).
              | Expected:
              |""".trimMargin() + _infoReceipts + """
              | Found:
              |""".trimMargin() + _existingReceipts)
        }
        val _columnsReceiptItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsReceiptItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptItems.put("receiptId", TableInfo.Column("receiptId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptItems.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptItems.put("price", TableInfo.Column("price", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptItems.put("category", TableInfo.Column("category", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptItems.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceiptItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments are the referenced table, the on-delete action, the on-update action, the
        // local columns and the referenced columns. They must match the clause in the CREATE
        // statement exactly for validation to pass.
        _foreignKeysReceiptItems.add(TableInfo.ForeignKey("receipts", "CASCADE", "NO ACTION", listOf("receiptId"), listOf("id")))
        val _indicesReceiptItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // A non-unique, ascending index that must match the CREATE INDEX statement by name and
        // column.
        _indicesReceiptItems.add(TableInfo.Index("index_receipt_items_receiptId", false, listOf("receiptId"), listOf("ASC")))
        val _infoReceiptItems: TableInfo = TableInfo("receipt_items", _columnsReceiptItems, _foreignKeysReceiptItems, _indicesReceiptItems)
        val _existingReceiptItems: TableInfo = read(connection, "receipt_items")
        if (!_infoReceiptItems.equals(_existingReceiptItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipt_items(com.pelvevio.kuitvakka.data.ReceiptItem).
              | Expected:
              |""".trimMargin() + _infoReceiptItems + """
              | Found:
              |""".trimMargin() + _existingReceiptItems)
        }
        val _columnsFolders: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFolders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFolders.put("dateCreated", TableInfo.Column("dateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFolders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFolders: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoFolders: TableInfo = TableInfo("folders", _columnsFolders, _foreignKeysFolders, _indicesFolders)
        val _existingFolders: TableInfo = read(connection, "folders")
        if (!_infoFolders.equals(_existingFolders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |folders(com.pelvevio.kuitvakka.data.Folder).
              | Expected:
              |""".trimMargin() + _infoFolders + """
              | Found:
              |""".trimMargin() + _existingFolders)
        }
        // All three tables matched the expected schema.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No FTS shadow tables and no views exist. Writes to the three listed tables notify observers of
   * queries that read them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "receipts", "receipt_items", "folders")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all three tables. The `true` flag tells Room the schema has foreign keys
    // to take into account while clearing.
    super.performClear(true, "receipts", "receipt_items", "folders")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ReceiptDao::class, ReceiptDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, so no auto-migration specs are needed.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No auto-migrations exist, so a version change relies on the destructive fallback set in
   * `AppDatabase.getDatabase`.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO.
   */
  public override fun receiptDao(): ReceiptDao = _receiptDao.value
}
