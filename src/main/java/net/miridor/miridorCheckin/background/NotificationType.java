package net.miridor.miridorCheckin.background;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

import net.miridor.miridorCheckin.R;

public enum NotificationType {

    /**
     * Base id 8821000 is XORed with a bssid hash to form each notification id.
     */
    CONNECTION(8821000, R.drawable.icon_notification_app, R.drawable.icon_notification_large, R.string.free_zone_connected_title, R.string.free_zone_connected_body);

    private final int notificationId;

    private final int smallIconId;

    private final int largeIconId;
    
    private final int titleId;
    
    private final int textId;
    
    /**
     * Decoded on first use and then reused. Enum constants are single instances, so the bitmap is
     * shared by all callers for the life of the process.
     */
    private Bitmap notificationBitmap;
    
    NotificationType(int id, int smallIconId, int largeIconId, int titleId, int textId) {
        this.notificationId = id;
        this.smallIconId = smallIconId;
        this.largeIconId = largeIconId;
        this.titleId = titleId;
        this.textId = textId;
    }

    public Bitmap getLargeIcon(Context context) {
        Bitmap result = notificationBitmap;
        if (result == null) {
            InputStream is = context.getResources().openRawResource(largeIconId);
            try {
                result = BitmapFactory.decodeStream(is);
            } finally {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            notificationBitmap = result;
        }
        return result;
    }
    
    public int getId() {
        return notificationId;
    }

    public int getSmallIconId() {
        return smallIconId;
    }

    public int getTitleId() {
        return titleId;
    }

    public int getTextId() {
        return textId;
    }
}
