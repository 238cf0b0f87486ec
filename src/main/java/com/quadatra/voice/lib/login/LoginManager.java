/*
 * Runs a multi-step login against the voice service and reports one final outcome through a single
 * HttpRequestCallback. login picks a path from the Login object and from values saved in
 * SharedPreferences: reuse cached credentials and go straight to fetchTroopsInfo, register then
 * authenticate, authenticate alone, or fetch a third-party (Gmgc) user and then troops info. Each
 * earlier step starts the next from its own response handler and writes identity fields into the
 * AppInfo singleton, and authenticate and fetchGmgcUserInfo also save values that later logins
 * compare against. A non-zero server result ends the chain with a LoginRes via onResult; a null
 * response or transport failure ends it with onError.
 */
package com.quadatra.voice.lib.login;

import android.text.TextUtils;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.SharedPreferencesUtil;

public class LoginManager {

    /**
     * Created on the first login call and reused afterwards, so its message id counter keeps
     * increasing across logins; the private steps rely on login having set it.
     */
    private TlvHttpClient requester;

    /**
     * 登陆
     */
    public void login(final Login login, final HttpRequestCallback callback) {
        if (requester == null) {
            requester = new TlvHttpClient();
        }
        // Anything thrown while choosing a path, such as a NumberFormatException from parsing a
        // non-numeric user id for authenticate, is logged and sent to callback.onError.
        try {
            // 没有第三方账号信息
            if (login.getThirdUser() == null) {
                // 判断yunvaUserId和yunvaPassword有没有值(如果有值,不注册)
                if (!TextUtils.isEmpty(login.getUserId()) && !TextUtils.isEmpty(login.getPassword())) {
                    // 判断yunvaUserId和yunvaPassword是否相同（相同,不重复认证）
                    String recentUserId = SharedPreferencesUtil.getStringValue(CommonLib.getInstance().getContext(),
                            "recentUserId", "");
                    String recentPassword = SharedPreferencesUtil.getStringValue(CommonLib.getInstance().getContext(),
                            "recentPassword", "");
                    // A match means this id and password already authenticated and were saved by
                    // handleAuthResp, so auth is skipped. Example: saved 123/pw with login 123/pw
                    // goes straight to fetchTroopsInfo, while login 123/pw2 authenticates again.
                    // The empty defaults never match, since both fields were checked non-empty
                    // above.
                    if (recentUserId.equals(login.getUserId()) && recentPassword.equals(login.getPassword())) {
                        AppInfo.getInstance().setRoomId(login.getRoomId());
                        AppInfo.getInstance().setUserId(login.getUserId());
                        AppInfo.getInstance().setPassword(login.getPassword());
                        MLog.i("----------------had auth success---------------");
                        // The nickname comes from the value handleAuthResp stored, since no auth
                        // response is available on this path.
                        AppInfo.getInstance().setUserName(
                                SharedPreferencesUtil.getStringValue(CommonLib.getInstance().getContext(),
                                        "recentUserName", ""));
                        fetchTroopsInfo(login, callback);
                    } else {
                        MLog.i("---------no auth , do auth--------");
                        // The user id string must parse as a long here.
                        authenticate(login, Long.valueOf(login.getUserId()), login.getPassword(), callback);
                    }
                } else {
                    MLog.i("-------------no userid and password,register-----");
                    // Registration runs when either the id or the password is missing, and any
                    // value the caller supplied for the other is replaced by the registered one.
                    register(login, callback);
                }
                // 协会账号信息
            } else {
                // 判断yunvaUserId不为空(yunvaUserId有id，不注册，并直接用已有的获取龙头信息)
                if (!TextUtils.isEmpty(login.getUserId())) {
                    // 判断第三方信息和之前用的信息相同（相同直接用已有的yunvaUserId等获取龙头信息）
                    String saveThirdUserId = SharedPreferencesUtil.getStringValue(CommonLib.getInstance().getContext(),
                            "third_yunvaUserId", "");
                    String recentThirdUserId = SharedPreferencesUtil.getStringValue(CommonLib.getInstance()
                            .getContext(), "recentThirdUserId", "");
                    String recentThirdUserName = SharedPreferencesUtil.getStringValue(CommonLib.getInstance()
                            .getContext(), "recentThirdUserName", "");
                    // All three must equal what handleGetGmgcUserInfoResp saved last time; any
                    // difference, including a changed nickname, makes the Gmgc lookup run again.
                    if (saveThirdUserId.equals(login.getUserId())
                            && recentThirdUserId.equals(login.getThirdUser().getUid())
                            && recentThirdUserName.equals(login.getThirdUser().getNickname())) {
                        MLog.i("----------------third account and  yunva id  match---------------");
                        AppInfo.getInstance().setRoomId(login.getRoomId());
                        AppInfo.getInstance().setUserId(login.getUserId());
                        // On this cached third-party path the AppInfo password is set to an empty
                        // string; the saved third_yunvaPassword is not read.
                        AppInfo.getInstance().setPassword("");
                        AppInfo.getInstance().setUserName(
                                SharedPreferencesUtil.getStringValue(CommonLib.getInstance().getContext(),
                                        "third_yunvaUserName", ""));
                        fetchTroopsInfo(login, callback);
                    } else {
                        // 直接走doGetGmgcUserInfo
                        MLog.i("----------------third account and  yunva id  not match, doGetGmgcUserInfo ---------------");
                        fetchGmgcUserInfo(login, callback);
                    }
                } else {
                    MLog.i("----------------no yunva id and password,third account doGetGmgcUserInfo ---------------");
                    // 直接走doGetGmgcUserInfo
                    fetchGmgcUserInfo(login, callback);
                }
            }
        } catch (Exception e) {
            MLog.e("register error Exception", e);
            if (callback != null) {
                // callback may be null; every step checks before calling it, so a null callback
                // runs the login for its side effects only.
                callback.onError(e);
            }
        }
    }

    /**
     * 注册
     */
    private void register(final Login login, final HttpRequestCallback callback) {
        // Registration takes no input from Login; the request is built entirely by
        // MessageBuilderV1.
        RegisterReq req = MessageBuilderV1.buildRegisterReq();
        // TlvHttpClient executes synchronously, so this handler, and the rest of the chain it
        // starts, runs on the thread that called login before login returns.
        requester.sendRegister(req, new HttpRequestCallback<RegisterResp>() {

            @Override
            public void onResult(RegisterResp response) {
                handleRegisterResp(response);
            }

            @Override
            public void onError(Exception e) {
                MLog.e("register error ", e);
                if (callback != null) {
                    callback.onError(e);
                }

            }

            public void handleRegisterResp(RegisterResp res) {
                MLog.d("RegisterResp result : " + (res != null ? res.getResult() : null));
                // Result 0 is success: the server-assigned id and password are copied into AppInfo
                // and back into the caller's Login, then used to authenticate. Nothing is saved to
                // SharedPreferences until authentication succeeds.
                if (res != null && res.getResult() == 0) {
                    // 保存yunvaUserId和yunvaPassword
                    AppInfo.getInstance().setRoomId(login.getRoomId());
                    AppInfo.getInstance().setUserId(String.valueOf(res.getYunvaId()));
                    AppInfo.getInstance().setPassword(res.getPassword());
                    login.setUserId(String.valueOf(res.getYunvaId()));
                    login.setPassword(res.getPassword());
                    authenticate(login, res.getYunvaId(), res.getPassword(), callback);
                } else if (res == null) {
                    // A null response is routed through this inner onError, so the caller sees the
                    // same error path as a transport failure.
                    onError(new Exception("RegisterResp is null"));
                } else {
                    // A non-zero result is not treated as an exception: the server code and
                    // message reach the caller as a LoginRes through onResult.
                    LoginRes loginRes = new LoginRes();
                    loginRes.setResult(res.getResult().intValue());
                    loginRes.setMsg(res.getMsg());
                    if (callback != null) {
                        callback.onResult(loginRes);
                    }
                }
            }
        });
    }

    /** 认证 **/
    private void authenticate(final Login login, final Long yunvaId, final String password,
            final HttpRequestCallback callback) {
        AuthReq req = MessageBuilderV1.buildAuthReq(yunvaId, password);
        requester.sendAuth(req, new HttpRequestCallback<AuthResp>() {

            @Override
            public void onResult(AuthResp response) {
                handleAuthResp(response);
            }

            @Override
            public void onError(Exception e) {
                MLog.e("Auth error ", e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            public void handleAuthResp(AuthResp res) {
                MLog.i("AuthResp : " + DataJsonTranslation.objectToJson(res));
                // Saving id, password and nickname here is what lets the next login with the same
                // credentials take the shortcut in login instead of authenticating again.
                if (res != null && res.getResult() == 0) {
                    AppInfo.getInstance().setUserName(res.getNickName());
                    // 保存yunvaUserId和Password和UserName
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "recentUserId",
                            String.valueOf(yunvaId));
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "recentPassword",
                            password);
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "recentUserName",
                            res.getNickName());
                    fetchTroopsInfo(login, callback);
                } else if (res == null) {
                    onError(new Exception("AuthResp is null"));
                } else {
                    LoginRes loginRes = new LoginRes();
                    loginRes.setResult(res.getResult().intValue());
                    loginRes.setMsg(res.getMsg());
                    if (callback != null) {
                        callback.onResult(loginRes);
                    }
                }
            }
        });
    }

    /**
     * 获取协会用户信息
     */
    private void fetchGmgcUserInfo(final Login login, final HttpRequestCallback callback) {
        // The whole third-party user object is serialized to JSON and sent as the request payload.
        GetGmgcUserInfoReq req = MessageBuilderV1.buildGetGmgcUserInfoReq(DataJsonTranslation.objectToJson(login
                .getThirdUser()));
        requester.sendGetGmgcUserInfo(req, new HttpRequestCallback<GetGmgcUserInfoResp>() {

            @Override
            public void onResult(GetGmgcUserInfoResp response) {
                handleGetGmgcUserInfoResp(response);
            }

            @Override
            public void onError(Exception e) {
                MLog.e("GetGmgcUserInfoResp error ", e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            public void handleGetGmgcUserInfoResp(GetGmgcUserInfoResp res) {
                MLog.i("GetGmgcUserInfoResp result : " + (res != null ? res.getResult() : null));
                // On success the server returns the mapped id, password and nickname, which fill
                // AppInfo along with the third-party id and name from the response.
                if (res != null && res.getResult() == 0) {
                    // 保存yunvaUserId和yunvaPassword
                    AppInfo.getInstance().setRoomId(login.getRoomId());
                    AppInfo.getInstance().setPassword(res.getPassword());
                    AppInfo.getInstance().setUserName(res.getNickname());
                    AppInfo.getInstance().setUserId(String.valueOf(res.getYunvaId()));
                    AppInfo.getInstance().setThirdUserId(res.getThirdUserId());
                    AppInfo.getInstance().setThirdUserName(res.getThirdUserName());
                    // Writing back to the caller's Login lets fetchTroopsInfo and the saves below
                    // use the returned id and password.
                    login.setUserId(String.valueOf(res.getYunvaId()));
                    login.setPassword(res.getPassword());
                    // 保存第三方信息
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "recentThirdUserId",
                            login.getThirdUser().getUid());
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "recentThirdUserName",
                            login.getThirdUser().getNickname());
                    // 保存yunvaUserId
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "third_yunvaUserId",
                            login.getUserId());
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "third_yunvaPassword",
                            login.getPassword());
                    SharedPreferencesUtil.putStringValue(CommonLib.getInstance().getContext(), "third_yunvaUserName",
                            res.getNickname());
                    fetchTroopsInfo(login, callback);
                } else if (res == null) {
                    onError(new Exception("GetGmgcUserInfoResp is null"));
                } else {
                    LoginRes loginRes = new LoginRes();
                    loginRes.setResult(res.getResult().intValue());
                    loginRes.setMsg(res.getMsg());
                    if (callback != null) {
                        callback.onResult(loginRes);
                    }
                }
            }

        });
    }

    /**
     * 获取龙头信息
     */
    private void fetchTroopsInfo(final Login login, final HttpRequestCallback callback) {
        // This is the last step of every successful path.
        GetTroopsInfoReq req = MessageBuilderV1.buildGetTroopsInfoReq(login.getRoomId());
        requester.sendGetTroopsInfo(req, new HttpRequestCallback<GetTroopsInfoResp>() {

            @Override
            public void onResult(GetTroopsInfoResp response) {
                handleGetTroopsInfoResp(response);
            }

            @Override
            public void onError(Exception e) {
                MLog.e("GetTroopsInfoResp error ", e);
                if (callback != null) {
                    callback.onError(e);
                }
            }

            public void handleGetTroopsInfoResp(GetTroopsInfoResp res) {
                MLog.i("GetTroopsInfoResp : " + DataJsonTranslation.objectToJson(res));
                // Success hands the GetTroopsInfoResp itself to the caller, while failure hands a
                // LoginRes or an exception, so the caller tells them apart by type.
                if (res != null && res.getResult() == 0) {
                    if (callback != null) {
                        callback.onResult(res);
                    }
                } else if (res == null) {
                    onError(new Exception("GetTroopsInfoResp is null"));
                } else {
                    LoginRes loginRes = new LoginRes();
                    loginRes.setResult(res.getResult().intValue());
                    loginRes.setMsg(res.getMsg());
                    if (callback != null) {
                        callback.onResult(loginRes);
                    }
                }
            }

        });
    }

}
