/*
 * Holds one process-wide set of strings behind a lazily built singleton. Each field is volatile,
 * so a value set on one thread is seen by later reads on any other, but fields are written and
 * read one at a time, and nothing here updates or reads several of them together.
 */
package com.quadatra.voice.lib.common;

/**
 * The current app and user, shared by every part of the SDK. init sets the app id, login sets
 * the room and user.
 */
public class AppInfo {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile AppInfo instance;

    private volatile String appId;
    private volatile String roomId;
    private volatile String userId;
    private volatile String password;
    private volatile String userName;
    private volatile String troopsId;
    private volatile String thirdUserId;
    private volatile String thirdUserName;

    private AppInfo() {
    }

    public static AppInfo getInstance() {
        // Checked again inside the lock so two threads that both saw null build only one instance.
        if (instance == null) {
            synchronized (AppInfo.class) {
                if (instance == null) {
                    instance = new AppInfo();
                }
            }
        }
        return instance;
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

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The user's name under the name the v1 mode setting reads it by.
     */
    public String getNickname() {
        // There is no separate nickname field; setUserName changes what this returns.
        return userName;
    }

    public String getTroopsId() {
        return troopsId;
    }

    public void setTroopsId(String troopsId) {
        this.troopsId = troopsId;
    }

    public String getThirdUserId() {
        return thirdUserId;
    }

    public void setThirdUserId(String thirdUserId) {
        this.thirdUserId = thirdUserId;
    }

    public String getThirdUserName() {
        return thirdUserName;
    }

    public void setThirdUserName(String thirdUserName) {
        this.thirdUserName = thirdUserName;
    }
}
