/*
 * Serializable record of one viewer of a status: the status id, an id, the viewer's conversation,
 * the viewed time as text and a public seen flag. StatusSeenByAdapter lists these records and
 * edits their time.
 */
package f.industries.fakemessages.WhatsappManager.Sta;

import f.industries.fakemessages.WhatsappManager.Conversation;

import java.io.Serializable;

public class StatusItem implements Serializable {

    private int statusId;
    private int id;
    private Conversation viewer;
    private String time;

    public boolean seen = false;

    public int getStatusId() {
        return statusId;
    }

    public void setStatusId(int statusId) {
        this.statusId = statusId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public Conversation getViewer() {
        return viewer;
    }

    public void setViewer(Conversation viewer) {
        this.viewer = viewer;
    }
    /**
     * Returns the stored text unchanged for either flag value; the edit picker stores it as
     * zero-padded HH:mm.
     */
    public String getTime(boolean is24Hour) {
        return this.time;
    }
    public void setTime(String time) { this.time = time; }
}
