package com.quadatra.voice.lib.model.msg.base;

/**
 * A message that names its app, room and user. All three stay null until set.
 */
public class BaseSendMessage extends BaseMessage {

    private String appId;
    private String roomId;
    private String userId;

    public BaseSendMessage(int messageId) {
        super(messageId);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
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
