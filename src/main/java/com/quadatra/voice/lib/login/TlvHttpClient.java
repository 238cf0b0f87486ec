/*
 * Sends login-flow requests as TLV-encoded HTTP POSTs and decodes the replies. Each send method
 * builds a request with buildRequest and runs it synchronously with OkHttp. It then rebuilds the
 * TLV access header from the response headers with parseHeaders, decodes the body through
 * TlvManagerV1 and casts it to the expected response type. The four send methods differ only in
 * request and response types and the first number passed to decode. Results and errors reach the
 * callback on the calling thread before the method returns.
 */
package com.quadatra.voice.lib.login;

import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.AuthResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetGmgcUserInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.RegisterResp;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.http.OkHttpClientImpl;
import com.lib.commonlib.utils.MLog;
import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import com.renvatec.tlv.v1.TlvAccessHeader;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

public class TlvHttpClient {

    /**
     * One HTTP client per TlvHttpClient; LoginManager keeps a single instance, so its requests
     * share it.
     */
    private OkHttpClientImpl httpClient = new OkHttpClientImpl();
    /**
     * Starts at 0 and is incremented before use, so the first request carries msgId 1; being
     * atomic, concurrent callers never get the same id from one instance.
     */
    private AtomicLong messageIdCounter = new AtomicLong(0);

    public void sendRegister(RegisterReq registerReq, final HttpRequestCallback<RegisterResp> callback) {
        // flag is passed as true by every send method, so every request carries flag header 1.
        Call call = this.httpClient.getOkHttpClient().newCall(buildRequest(registerReq, true));
        // try-with-resources closes the response, and so its body, after decoding or on any
        // exception.
        try (Response res = call.execute()) {
            // A non-2xx status becomes an error with a fixed message; the status code and body are
            // not passed on.
            if (res.isSuccessful()) {
                TlvAccessHeader header = parseHeaders(res.headers());
                // The first decode argument is a fixed number that differs between send methods
                // (8192 for register and auth), and the message code comes from the response
                // header, not the request. If decode yields another type, the cast throws
                // ClassCastException, which the second catch reports.
                RegisterResp registerResp = (RegisterResp) TlvManagerV1.getInstance().decode(
                        8192, header.getMsgCode(), res.body().bytes());
                registerResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(registerResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("RegisterReq request res not success"));
                }
            }
        } catch (IOException e) {
            // IOException covers network failures from execute and body reading; it must be caught
            // before Exception.
            MLog.e("register error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e) {
            // This catch also receives exceptions thrown from inside callback.onResult, so a
            // failing handler makes the same callback receive onError after onResult.
            MLog.e("register error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public void sendAuth(AuthReq authReq, final HttpRequestCallback<AuthResp> callback) {
        Call call = this.httpClient.getOkHttpClient().newCall(buildRequest(authReq, true));
        try (Response res = call.execute()) {
            if (res.isSuccessful()) {
                TlvAccessHeader header = parseHeaders(res.headers());
                AuthResp authResp = (AuthResp) TlvManagerV1.getInstance().decode(8192,
                        header.getMsgCode(), res.body().bytes());
                authResp.setHeader(header);
                if (callback != null) {
                    callback.onResult(authResp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("AuthReq request res not success"));
                }
            }
        } catch (IOException e) {
            MLog.e("AuthReq error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e) {
            MLog.e("auth error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public void sendGetGmgcUserInfo(GetGmgcUserInfoReq req, final HttpRequestCallback<GetGmgcUserInfoResp> callback) {
        Call call = this.httpClient.getOkHttpClient().newCall(buildRequest(req, true));
        try (Response res = call.execute()) {
            if (res.isSuccessful()) {
                TlvAccessHeader header = parseHeaders(res.headers());
                GetGmgcUserInfoResp resp = (GetGmgcUserInfoResp) TlvManagerV1.getInstance().decode(
                        10496, header.getMsgCode(), res.body().bytes());
                resp.setHeader(header);
                if (callback != null) {
                    callback.onResult(resp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("GetGmgcUserInfoResp request res not success"));
                }
            }
        } catch (IOException e) {
            MLog.e("GetGmgcUserInfoResp error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e) {
            MLog.e("getGmgcUserInfo error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    public void sendGetTroopsInfo(GetTroopsInfoReq req, final HttpRequestCallback<GetTroopsInfoResp> callback) {
        Call call = this.httpClient.getOkHttpClient().newCall(buildRequest(req, true));
        try (Response res = call.execute()) {
            if (res.isSuccessful()) {
                TlvAccessHeader header = parseHeaders(res.headers());
                GetTroopsInfoResp resp = (GetTroopsInfoResp) TlvManagerV1.getInstance().decode(
                        45824, header.getMsgCode(), res.body().bytes());
                resp.setHeader(header);
                if (callback != null) {
                    callback.onResult(resp);
                }
            } else {
                if (callback != null) {
                    callback.onError(new Exception("GetTroopsInfoResp request res not success"));
                }
            }
        } catch (IOException e) {
            MLog.e("GetTroopsInfoResp error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        } catch (Exception e) {
            MLog.e("GetTroopsInfoResp error ", e);
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    /**
     * 组装请求
     */
    private Request buildRequest(TlvSignal tlvSignal, boolean flag) {
        // The id is sent as the msgId header and is unique per TlvHttpClient instance only.
        long msgId = messageIdCounter.incrementAndGet();
        final RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"),
                TlvManagerV1.getInstance().encodeTlvSignalBody(tlvSignal));
        Request.Builder rb = new Request.Builder();
        // The moduleId and msgCode headers come from the signal itself, and parseHeaders expects
        // the response to carry the same three header names.
        rb.addHeader("Content-Type", "application/octet-stream")
                .addHeader("Connection", "keep-alive")
                .addHeader("Accept-Encoding", "identity")
                .addHeader("appId", AppInfo.getInstance().getAppId())
                .addHeader("moduleId",
                        String.valueOf(tlvSignal.getModuleId()))
                .addHeader("msgCode",
                        String.valueOf(tlvSignal.getMsgCode()))
                .addHeader("msgId", String.valueOf(msgId))
                .addHeader("flag", flag ? "1" : "0").url(ConfigManager.getInstance().getIndexUrl())
                .post(body);
        return rb.build();
    }

    /**
     * A missing header gives null, and Integer.valueOf or Long.valueOf then throws
     * NumberFormatException, which the calling send method reports through onError.
     */
    private TlvAccessHeader parseHeaders(Headers headers) {
        String moduleId = headers.get("moduleId");
        String msgCode = headers.get("msgCode");
        String msgId = headers.get("msgId");
        // buildHeader takes msgCode before moduleId, the reverse of the order the headers are
        // read.
        return TlvManagerV1.getInstance().buildHeader(Integer.valueOf(msgCode), Integer.valueOf(moduleId),
                Long.valueOf(msgId));
    }

}
