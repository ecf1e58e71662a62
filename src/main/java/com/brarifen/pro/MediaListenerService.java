package com.brarifen.pro;

import android.service.notification.NotificationListenerService;

/** Required so MyCar can read active media sessions. */
public class MediaListenerService extends NotificationListenerService {}
