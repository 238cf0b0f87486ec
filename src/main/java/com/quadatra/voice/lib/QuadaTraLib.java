/*
 * Keeps one process-wide facade whose voice methods forward to the current VoiceService, held in a
 * volatile field. Each method copies that field into a local once, so the null check and the call
 * use the same object even while init or release run on another thread. init and release are
 * synchronized against each other, but the forwarding methods are not. Message callbacks go
 * straight to the shared MessageDispatch and need no init, and the file service, once made, is not
 * cleared by release.
 */
package com.quadatra.voice.lib;

import android.content.Context;

import com.lib.commonlib.CommonLib;
import com.lib.commonlib.dispatch.MessageCallback;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.utils.MLog;
import com.norletix.audio.interfaces.VolumeCallback;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.VoiceFileService;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.service.VoiceFileManager;

/**
 * The SDK's entry point. init picks the voice service of the protocol version in VoiceParam;
 * every voice call before init, or after release, only reports status 1 (not init) to the
 * message callbacks.
 */
public class QuadaTraLib {

    /**
     * Volatile so the double-checked creation in getInstance never hands out a reference to a
     * half-built object.
     */
    private static volatile QuadaTraLib instance;

    private volatile VoiceService voiceService;
    private volatile VoiceFileService voiceFileService;

    private QuadaTraLib() {
    }

    public static QuadaTraLib getInstance() {
        // The first check skips the lock once the instance exists; the second, under the lock,
        // stops two threads that both saw null from each building one.
        if (instance == null) {
            synchronized (QuadaTraLib.class) {
                if (instance == null) {
                    instance = new QuadaTraLib();
                }
            }
        }
        return instance;
    }

    /**
     * A second init releases the service of the first one before starting the new one.
     */
    public synchronized void init(Context context, String appId, VoiceParam voiceParam) {
        // A null voiceParam throws here, before the previous service is touched.
        MLog.i("init appId : " + appId + ", version : " + voiceParam.getVersion());
        if (voiceService != null) {
            voiceService.release();
        }
        VoiceService service;
        if (voiceParam.getVersion() == VoiceParam.VERSION_1) {
            service = new com.quadatra.voice.lib.login.VoiceServiceImpl();
        } else {
            service = new com.quadatra.voice.lib.service.VoiceServiceImpl();
        }
        // The new service is started before it is stored, so the forwarding methods never reach
        // one whose init has not returned.
        service.init(context, appId, voiceParam);
        voiceService = service;
        // The service's init has set CommonLib's context, which the file service needs.
        getVoiceFileService();
    }

    public synchronized void release() {
        VoiceService service = getVoiceService();
        if (service != null) {
            // The field is cleared before the service is released, so calls arriving meanwhile
            // report status 1 instead of reaching a service being torn down.
            voiceService = null;
            service.release();
        }
    }

    public void addMessageCallback(MessageCallback messageCallback) {
        MessageDispatch.getInstance().addMessageCallback(messageCallback);
    }

    public void removeMessageCallback(MessageCallback messageCallback) {
        MessageDispatch.getInstance().removeMessageCallback(messageCallback);
    }

    public <Msg extends BaseMessage> void sendMessage(Msg msg) {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.sendMessage(msg);
        }
    }

    public void setVolumeCallback(VolumeCallback volumeCallback) {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.setVolumeCallback(volumeCallback);
        }
    }

    public void startPush() {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.startPush();
        }
    }

    public void stopPush() {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.stopPush();
        }
    }

    public void startPull() {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.startPull();
        }
    }

    public void stopPull() {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.stopPull();
        }
    }

    public void startPull(String userId) {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.startPull(userId);
        }
    }

    public void stopPull(String userId) {
        VoiceService service = getVoiceService();
        if (service != null) {
            service.stopPull(userId);
        }
    }

    /**
     * Made on the first call once CommonLib has a context, and kept from then on. Without a
     * context it reports status 1 and returns null.
     */
    public VoiceFileService getVoiceFileService() {
        // The unlocked first read keeps later calls cheap; the volatile field and the second check
        // under the lock keep two callers from each making a manager.
        if (voiceFileService == null) {
            synchronized (this) {
                if (voiceFileService == null) {
                    if (CommonLib.getInstance().getContext() == null) {
                        notInit();
                        return null;
                    }
                    voiceFileService = new VoiceFileManager();
                }
            }
        }
        return voiceFileService;
    }

    /**
     * The current service, or null after reporting status 1.
     */
    private VoiceService getVoiceService() {
        VoiceService service = voiceService;
        if (service == null) {
            notInit();
        }
        return service;
    }

    private void notInit() {
        MLog.i("have not init, please init first");
        // Status 1 goes to every registered message callback, so a caller learns of the failed
        // call there, since the forwarding methods return nothing.
        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_HAVE_NOT_INIT, "have not init, please init first");
    }
}
