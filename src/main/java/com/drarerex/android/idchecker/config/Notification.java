/*
 * A single fixed id number for the upload-finished notification.
 */
package com.drarerex.android.idchecker.config;

public class Notification {
    public static final int NOTIFICATION_UPLOAD_FINISHED = 1;
}
