// Stand-in for androidx.core.app.NotificationCompat, which no registry reached here serves:
// the Builder calls UlitkaVpnService makes, building a real platform Notification.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.graphics.drawable.Icon

class NotificationCompat {
    class Builder(private val context: Context, channelId: String) {
        /**
         * Unlike the library, this always uses the channel constructor added in API 26, so it
         * cannot build on older platforms.
         */
        private val builder = Notification.Builder(context, channelId)

        fun setSmallIcon(icon: Int) = apply { builder.setSmallIcon(icon) }
        fun setContentTitle(title: CharSequence?) = apply { builder.setContentTitle(title) }
        fun setContentText(text: CharSequence?) = apply { builder.setContentText(text) }
        fun setOngoing(ongoing: Boolean) = apply { builder.setOngoing(ongoing) }
        fun setContentIntent(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun addAction(icon: Int, title: CharSequence?, intent: PendingIntent?) = apply {
            val actionIcon = if (icon == 0) null else Icon.createWithResource(context, icon)
            builder.addAction(Notification.Action.Builder(actionIcon, title, intent).build())
        }

        fun build(): Notification = builder.build()
    }
}
