/*
 * Gives each job kind a fixed integer id, read through getId.
 */
package pt.sapo.android.cloudpt.enums;

public enum JobServiceID {

    NEW_MEDIA_LISTENER(0),
    CAMERA_UPLOADER_JOB(1);

    private int id;

    JobServiceID(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
