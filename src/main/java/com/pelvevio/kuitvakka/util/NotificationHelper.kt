package com.pelvevio.kuitvakka.util

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.pelvevio.kuitvakka.MainActivity
import com.pelvevio.kuitvakka.R

object NotificationHelper {
    const val CHANNEL_ID = "kuitvakka_alerts"
    private const val BUDGET_NOTIFICATION_ID = -1

    fun createNotificationChannel(context: Context) {
        val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)!!.createNotificationChannel(channel)
    }

    /** One notification per receipt; a tap opens the app. */
    fun showWarrantyAlert(context: Context, receiptId: Long, storeName: String, dateString: String) {
        notify(
            context, receiptId.toInt(),
            context.getString(R.string.warranty_expiring_soon),
            context.getString(R.string.warranty_expiring_content, storeName, dateString)
        )
    }

    fun showBudgetAlert(context: Context, message: String) {
        notify(context, BUDGET_NOTIFICATION_ID, context.getString(R.string.budget_warning_title), message)
    }

    private fun notify(context: Context, id: Int, title: String, text: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val intent = Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
