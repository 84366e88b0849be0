/*
 * Opens a single shared Room database over the receipt, receipt item and folder tables, encrypted
 * with SQLCipher when a passphrase is given and plain SQLite otherwise. Before the first build it
 * compares the file on disk against the requested mode: if they differ, it deletes the database
 * and its side files, so switching modes discards stored data. The first call fixes the mode, and
 * every later call returns the cached instance whatever passphrase it passes.
 */
package com.pelvevio.kuitvakka.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import java.io.File
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

@Database(
    entities = [
        Receipt::class,
        ReceiptItem::class,
        Folder::class
    ],
    version = 8,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {
    abstract fun receiptDao(): ReceiptDao
    companion object {
        /**
         * Double-checked locking: the volatile read lets later callers skip the lock, and the
         * second null check inside `synchronized` stops two first callers from both building an
         * instance.
         */
        @Volatile
        private var instance: AppDatabase? = null
        private const val DATABASE_NAME = "kuitvakka_database"

        fun getDatabase(context: Context, passphrase: ByteArray? = null): AppDatabase {
            return instance ?: synchronized(this) {
                instance ?: run {
                    // This must run before the builder opens the file. Otherwise an encrypted
                    // helper would try to read a plaintext file, or the reverse.
                    resetDatabaseIfEncryptionModeChanged(context.applicationContext, passphrase != null)

                    val builder = Room.databaseBuilder(
                        context.applicationContext,
                        AppDatabase::class.java,
                        DATABASE_NAME
                    )
                    
                    if (passphrase != null) {
                        // Loads the native SQLCipher library before its open helper factory is
                        // created and used.
                        System.loadLibrary("sqlcipher")
                        val factory = SupportOpenHelperFactory(passphrase)
                        builder.openHelperFactory(factory)
                    }

                    // With no migration path to version 8, Room recreates the tables instead of
                    // failing, and the stored rows are lost.
                    builder.fallbackToDestructiveMigration(true).build()
                }.also { instance = it }
            }
        }

        private fun resetDatabaseIfEncryptionModeChanged(context: Context, shouldBeEncrypted: Boolean) {
            val databaseFile = context.getDatabasePath(DATABASE_NAME)
            if (!databaseFile.exists()) return

            val isPlaintextDatabase = isPlaintextSqliteDatabase(databaseFile)
            // Example: a passphrase is given (true) and the file has the plaintext header (true),
            // so the mode has changed. With no passphrase, any file without the header also counts
            // as changed, including a file shorter than the header.
            val modeChanged = shouldBeEncrypted == isPlaintextDatabase
            if (!modeChanged) return

            context.deleteDatabase(DATABASE_NAME)
            // Removes journal and WAL leftovers as well, so none of them is applied to the new,
            // empty database.
            listOf("-journal", "-wal", "-shm").forEach { suffix ->
                File(databaseFile.path + suffix).delete()
            }
        }

        private fun isPlaintextSqliteDatabase(file: File): Boolean {
            val sqliteHeader = "SQLite format 3\u0000".toByteArray(Charsets.US_ASCII)
            // A file shorter than the header cannot be plaintext SQLite and is reported as not
            // plaintext.
            if (file.length() < sqliteHeader.size) return false

            return file.inputStream().use { input ->
                val fileHeader = ByteArray(sqliteHeader.size)
                val bytesRead = input.read(fileHeader)
                // One `read` may return fewer bytes than requested, so a short read counts as not
                // matching rather than comparing partly filled bytes.
                bytesRead == sqliteHeader.size && fileHeader.contentEquals(sqliteHeader)
            }
        }
    }
}
