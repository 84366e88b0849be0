package com.pelvevio.kuitvakka.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

object ShareUtils {
    /** The app's FileProvider Uri for a file of its own. */
    fun contentUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)

    /** Sends the file through the FileProvider in a chooser. */
    fun shareFile(context: Context, file: File, mimeType: String, title: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, contentUri(context, file))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, title))
    }

    /** Opens the file in a viewer; a file Uri goes through the FileProvider. */
    fun openFile(context: Context, uri: Uri, mimeType: String) {
        val viewUri = if (uri.scheme == "file") contentUri(context, File(uri.path!!)) else uri
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(viewUri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }
}
