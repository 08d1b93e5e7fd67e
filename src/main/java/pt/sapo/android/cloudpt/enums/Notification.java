/*
 * Holds the id, name, importance and description of each notification channel; UPLOAD is the only
 * value.
 */
package pt.sapo.android.cloudpt.enums;

import android.app.NotificationManager;

/**
 * Notification channels. DiscoApplication creates one channel per value.
 */
public enum Notification {

    /**
     * IMPORTANCE_LOW shows these notifications without sound; notifications must name the id
     * "uploads" to land in this channel.
     */
    UPLOAD("uploads", "Uploads", NotificationManager.IMPORTANCE_LOW, "Files being sent to the cloud");

    private final String id;
    private final String name;
    private final int importance;
    private final String description;

    Notification(String id, String name, int importance, String description) {
        this.id = id;
        this.name = name;
        this.importance = importance;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getImportance() {
        return importance;
    }

    public String getDescription() {
        return description;
    }
}
