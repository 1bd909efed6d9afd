// Stand-in for Google Play services' Cast media options (served by no registry): what CastOptionsProvider uses.
package com.google.android.gms.cast.framework.media

class CastMediaOptions(val notificationOptions: NotificationOptions?) {
    class Builder {
        private var notificationOptions: NotificationOptions? = null
        fun setNotificationOptions(options: NotificationOptions) = apply { notificationOptions = options }
        fun build() = CastMediaOptions(notificationOptions)
    }
}

class NotificationOptions(val targetActivityClassName: String?) {
    class Builder {
        private var targetActivityClassName: String? = null
        fun setTargetActivityClassName(name: String) = apply { targetActivityClassName = name }
        fun build() = NotificationOptions(targetActivityClassName)
    }
}
