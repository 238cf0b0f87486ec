/*
 * Outgoing login message tagged with MessageId.MSG_LOGIN, carrying a ThirdUser and a password
 * string. Both stay null until their setters are called.
 */
package com.quadatra.voice.lib.model.msgv1;

import com.quadatra.voice.lib.model.msg.base.BaseSendMessage;

public class Login  extends BaseSendMessage {

    private ThirdUser thirdUser;
    private String password;

    public Login() {
        super(MessageId.MSG_LOGIN);
    }

    public ThirdUser getThirdUser() {
        return thirdUser;
    }

    public void setThirdUser(ThirdUser thirdUser) {
        this.thirdUser = thirdUser;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
