/*
 * Plain holder for one room member's mic state, keyed by room and user ids as strings; nothing is
 * checked, and micStatus reads 0 until it is set.
 */
package com.quadatra.voice.lib.model;

/**
 * 麦序信息: one user heard in a room.
 */
public class MicInfo {

    // 1 表示在麦上
    private int micStatus;
    private String roomId;
    private String userId;

    public int getMicStatus() {
        return micStatus;
    }

    /**
     * Any int is stored as given; the field comment gives meaning only to 1.
     */
    public void setMicStatus(int micStatus) {
        this.micStatus = micStatus;
    }

    public String getRoomId() {
        return roomId;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
