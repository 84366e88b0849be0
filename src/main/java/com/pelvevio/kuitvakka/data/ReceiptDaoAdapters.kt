package com.pelvevio.kuitvakka.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/**
 * The statements ReceiptDao_Impl runs for its @Insert, @Delete and @Update methods. Inserts bind
 * the id through nullif(?, 0), so an id of 0 lets SQLite assign one.
 */
private fun SQLiteStatement.bindNullableLong(index: Int, value: Long?) {
    if (value == null) bindNull(index) else bindLong(index, value)
}

private fun bindReceipt(statement: SQLiteStatement, entity: Receipt) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.storeName)
    statement.bindDouble(3, entity.amount)
    statement.bindLong(4, entity.date)
    statement.bindText(5, entity.category)
    statement.bindText(6, entity.tags)
    statement.bindText(7, entity.imagePaths)
    statement.bindNullableLong(8, entity.warrantyMonths?.toLong())
    statement.bindNullableLong(9, entity.warrantyExpiryDate)
    statement.bindText(10, entity.currency)
    statement.bindNullableLong(11, entity.folderId)
}

private fun bindFolder(statement: SQLiteStatement, entity: Folder) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.description)
    statement.bindLong(4, entity.dateCreated)
}

class ReceiptInsertAdapter : EntityInsertAdapter<Receipt>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `receipts` (`id`,`storeName`,`amount`,`date`,`category`,`tags`,`imagePaths`,`warrantyMonths`,`warrantyExpiryDate`,`currency`,`folderId`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: Receipt) = bindReceipt(statement, entity)
}

class ReceiptItemInsertAdapter : EntityInsertAdapter<ReceiptItem>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `receipt_items` (`id`,`receiptId`,`name`,`price`,`category`,`quantity`) VALUES (nullif(?, 0),?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: ReceiptItem) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.receiptId)
        statement.bindText(3, entity.name)
        statement.bindDouble(4, entity.price)
        statement.bindText(5, entity.category)
        statement.bindDouble(6, entity.quantity)
    }
}

class FolderInsertAdapter : EntityInsertAdapter<Folder>() {
    override fun createQuery(): String =
        "INSERT OR ABORT INTO `folders` (`id`,`name`,`description`,`dateCreated`) VALUES (nullif(?, 0),?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: Folder) = bindFolder(statement, entity)
}

class ReceiptDeleteAdapter : EntityDeleteOrUpdateAdapter<Receipt>() {
    override fun createQuery(): String = "DELETE FROM `receipts` WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: Receipt) {
        statement.bindLong(1, entity.id)
    }
}

class FolderDeleteAdapter : EntityDeleteOrUpdateAdapter<Folder>() {
    override fun createQuery(): String = "DELETE FROM `folders` WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: Folder) {
        statement.bindLong(1, entity.id)
    }
}

class ReceiptUpdateAdapter : EntityDeleteOrUpdateAdapter<Receipt>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `receipts` SET `id` = ?,`storeName` = ?,`amount` = ?,`date` = ?,`category` = ?,`tags` = ?,`imagePaths` = ?,`warrantyMonths` = ?,`warrantyExpiryDate` = ?,`currency` = ?,`folderId` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: Receipt) {
        bindReceipt(statement, entity)
        statement.bindLong(12, entity.id)
    }
}

class FolderUpdateAdapter : EntityDeleteOrUpdateAdapter<Folder>() {
    override fun createQuery(): String =
        "UPDATE OR ABORT `folders` SET `id` = ?,`name` = ?,`description` = ?,`dateCreated` = ? WHERE `id` = ?"

    override fun bind(statement: SQLiteStatement, entity: Folder) {
        bindFolder(statement, entity)
        statement.bindLong(5, entity.id)
    }
}
