/*
 * Runs a voice chat session: init picks a server config, then builds a TCP signalling connection,
 * a UDP connection for audio, the codec, the audio engine, a network listener and a speaker list.
 * Outgoing messages become TLV signals on the background handler and go to UDP or to
 * handleOutgoing, which handles login, logout and mic requests before the TCP send. Incoming TCP
 * signals drive the session: a good login response starts playback and heartbeat and connects UDP,
 * and a mic-up response starts recording. UDP carries voice frames both ways, with captured frames
 * packed into one reused request and received frames played when their rate and codec match. The
 * flags initialized, loggedIn and micUp, plus cachedLogin, decide when to reconnect, log in again
 * or ask for the mic again.
 */
package com.quadatra.voice.lib.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.audio.CloudCodecJni;
import com.quadatra.voice.lib.audio.AudioEngine;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.common.TimeoutMessageChannel;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.config.ProductionConfig;
import com.quadatra.voice.lib.config.TestConfig;
import com.quadatra.voice.lib.connection.SignalConnection;
import com.quadatra.voice.lib.connection.UdpSignalConnection;
import com.quadatra.voice.lib.contants.ErrorCode;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.MicInfo;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.Login;
import com.quadatra.voice.lib.model.msg.LoginRes;
import com.quadatra.voice.lib.model.msg.Logout;
import com.quadatra.voice.lib.model.msg.LogoutRes;
import com.quadatra.voice.lib.model.msg.MicReq;
import com.quadatra.voice.lib.model.msg.MicReqRes;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.core.MessageChannel;
import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocol.OnMicResp;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;
import com.quadatra.voice.lib.tlv.protocol.notify.LoginRoomNotify;
import com.quadatra.voice.lib.tlv.protocol.notify.LogoutRoomNotify;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.client.DefaultUdpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.AudioErrorCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * Most component fields stay null until init builds them in initComponents; the push and pull
 * methods check audioEngine for null and do nothing before then.
 */
public class VoiceServiceImpl implements VoiceService {

    /**
     * Runs message sending, TCP signal handling, network status changes and the delayed reconnect
     * task, so these run in order on one thread; it is also handed to the TCP client.
     */
    private Handler backgroundHandler = new Handler(CommonLib.getInstance().getBackLooper());
    /**
     * Used only to deliver volume levels to the app's callback on the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private NetworkStatusReceiver networkStatusReceiver;
    private NetStatusListener netStatusListener;
    private SignalConnection tcpClient;
    private UdpSignalConnection udpClient;
    private AudioEngine audioEngine;
    private AudioParam audioParam;
    private VoiceParam voiceParam;
    /**
     * Holds users seen sending audio; recordMicInfo adds them, and mic down or a logout notify
     * removes them. Its timer runs from initComponents until release.
     */
    private MicQueueManager micInfoStore;
    /**
     * Holds login and mic requests until their response removes them by id 1 or 5; if none
     * arrives, timeoutCallback gets the request back.
     */
    private MessageChannel requestManager;
    private MessageMapper messageCodec;
    /**
     * The last valid login. A TCP connect resends it, and the network listener reconnects only
     * while it is set. Logout and failed validation clear it.
     */
    private Login cachedLogin;
    private LogStorage logStorage;
    private VolumeCallback volumeCallback;
    /**
     * Set by init and cleared by release; every reconnect path checks it, so nothing reconnects
     * after release.
     */
    private boolean initialized = false;
    /**
     * Volatile because handler tasks and connection callbacks read these flags. disconnectAll does
     * not clear micUp, so a login after a reconnect asks for the mic again.
     */
    private volatile boolean micUp = false;
    private volatile boolean loggedIn = false;
    private volatile boolean mismatchWarned = false;

    /**
     * One request object reused for every outgoing voice frame; each frame overwrites all its
     * fields instead of creating a new object.
     */
    private SendMessageReq pendingAudioReq;

    /**
     * Needs voiceParam already set, which init does first. The TLV type cache is registered before
     * any connection can build or parse signals, and the codec gets the same frame size and AEC
     * loop count as audioParam so encoder and engine agree on buffer size.
     */
    private void initComponents() {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());

        tcpClient = new SignalConnection();
        tcpClient.setConnection(new DefaultTcpClient());
        tcpClient.setConnectCallBack(new TcpConnectCallback());
        tcpClient.setHandler(backgroundHandler);

        udpClient = new UdpSignalConnection();
        udpClient.setConnection(new DefaultUdpClient());
        udpClient.setConnectCallBack(new UdpConnectCallback());

        requestManager = new TimeoutMessageChannel();
        // The timeout callback is attached before init so the first timed-out request already
        // reaches timeoutCallback.
        requestManager.setCallback(timeoutCallback);
        requestManager.init();

        messageCodec = new MessageMapper();
        messageCodec.initPending();

        audioParam = new AudioParam();
        audioParam.audioCodeFormat = voiceParam.getAudioFormat();
        audioParam.sampleSizeInHz = voiceParam.getSampleSize();
        audioParam.setStreamType(voiceParam.getStreamType());

        // Frame size and AEC loop count depend on the sample rate and codec format
        if (voiceParam.getSampleSize() == AudioParam.SAMPLE_SIZE_IN_HZ_16000 && voiceParam.getAudioFormat() == VoiceParam.AUDIO_FORMAT_AMR) {
            // For example, 16000 Hz with AMR gives 320 frames per buffer and 2 AEC loops; any
            // other pair, such as 16000 Hz with another format or 8000 Hz with AMR, gives 160 and
            // 1. FRAMES_PER_BUFFER is static, so the choice applies across the process, not only
            // to this AudioParam.
            AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_320;
            audioParam.aecLoopCount = 2;
        } else {
            audioParam.aecLoopCount = 1;
            AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        }

        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        // The codec's own parameter object is fetched, updated from voiceParam and audioParam, and
        // set back before init, so the native codec starts with the same settings as the engine.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = voiceParam.getSampleSize();
        codecParam.audioCodeFormat = voiceParam.getAudioFormat();
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        // The native library name and JNI bridge must be in place before CodecManager.init.
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();

        audioEngine = AudioEngine.getInstance();
        audioEngine.setAudioParam(audioParam);
        audioEngine.setAudioDataCallback(audioDataCallback);
        audioEngine.setVolumeCallback(volumeLevelCallback);
        audioEngine.init();
        // Recorder errors go to audioErrorCallback, which reports them to the app as error 10006.
        audioEngine.getRecorder().setAudioErrorCallback(audioErrorCallback);

        networkStatusReceiver = new NetworkStatusReceiver();
        netStatusListener = new NetStatusListener();
        networkStatusReceiver.setNetStatusCallback(netStatusListener);
        networkStatusReceiver.setEnable(true);
        // Registered with the application context; release unregisters it.
        networkStatusReceiver.register(CommonLib.getInstance().getContext());

        micInfoStore = new MicQueueManager();
        micInfoStore.startTimer();

        MLog.setLogTag(VoiceConstant.LogTag);
        // File logging is set up only when MLog's save flag is on; otherwise logStorage stays
        // null, which release checks.
        if (MLog.logSaveToFileFlag) {
            logStorage = new LogStorage();
            MLog.i("debug version , open log save file ");
            logStorage.setContext(CommonLib.getInstance().getContext());
            logStorage.setLogFilePath(VoiceConstant.LogPath);
            logStorage.setLogTag(VoiceConstant.LogTag);
            logStorage.start();
        }
    }

    /**
     * Sets initialized and stores the parameters before anything is built, then picks the server
     * config, runs SdkInitializer, builds the components in initComponents, and finally dispatches
     * status 3.
     */
    @Override
    public void init(Context context, String appId, VoiceParam param) {
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(param));
        initialized = true;
        this.voiceParam = param;
        AppInfo.getInstance().setAppId(appId);

        // Only the test and inland production values pick a delegate; any other value leaves
        // ConfigManager's current delegate as it is.
        switch (voiceParam.getEnv()) {
            case VoiceParam.ENV_TEST:
                ConfigManager.getInstance().setDelegate(new TestConfig());
                break;
            case VoiceParam.ENV_PRODUCT_INLAND:
                ConfigManager.getInstance().setDelegate(new ProductionConfig());
                break;
        }

        // Runs before initComponents, whose constructor calls and the handler fields use
        // CommonLib's context and looper.
        SdkInitializer.init(context, appId);
        initComponents();
        MessageDispatch.getInstance().dispatchStatus(3, "init finish");
    }

    private void connectTcp() {
        // The address is read from ConfigManager on each call, so the environment chosen in init
        // decides the server; reconnect later reuses whatever parameters were set here.
        ConnectionParam tcpParam = ConnectionParam.create()
                .setAddress(ConfigManager.getInstance().getUdpHost(), ConfigManager.getInstance().getUdpPort())
                .setType("TCP")
                .build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(tcpParam));
        tcpClient.setConfigParam(tcpParam);
        tcpClient.connect();
    }

    /**
     * Runs only once per init. The timer and pending reconnect are stopped first, so no task
     * reconnects during teardown. disconnectAll clears requestManager, so it must run before
     * requestManager.release. Clearing micUp stops a later login from asking for the mic again.
     */
    @Override
    public void release() {
        MLog.i("voice service release");
        if (initialized) {
            initialized = false;
            micInfoStore.stopTimer();
            cancelDelayConnect();
            networkStatusReceiver.unRegister();
            micUp = false;
            audioEngine.release();
            audioEngine.setVolumeCallback(null);
            disconnectAll();
            requestManager.release();
            messageCodec.clearPending();
            CodecManager.getInstance().release();
            if (logStorage != null) {
                logStorage.stop();
            }
        }
    }

    /**
     * Posts the work to the background handler, so outgoing messages are built and routed in call
     * order on one thread. A null message is ignored, and any exception, such as one from a
     * component not yet built, is logged instead of thrown.
     */
    @Override
    public <Msg extends BaseMessage> void sendMessage(Msg msg) {
        backgroundHandler.post(new Runnable() {
            public void run() {
                try {
                    if (msg != null) {
                        TlvSignal signal = messageCodec.buildSignal(msg);
                        // Signals whose header module id is 5 go over UDP; everything else,
                        // including a null signal, goes through the TCP handling below.
                        if (signal != null && signal.getHeader().getModuleId() == 5) {
                            if (udpClient != null && udpClient.isConnected()) {
                                MLog.d("udp sendMessage :  " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
                                udpClient.sendSignal(signal);
                            } else {
                                MLog.i("udp Net is not connect,seng fail : " + DataJsonTranslation.objectToJson(msg));
                                // With UDP down the message is not queued; it goes back to the app
                                // through dispatchMessage with success false.
                                MessageDispatch.getInstance().dispatchMessage(false, msg.getMessageId(), msg);
                            }
                        } else {
                            MLog.d("tcp sendMessage :  " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
                            // Both the message and its signal are passed, because handleOutgoing
                            // chooses by message id but sends the already built signal.
                            handleOutgoing(msg, signal);
                        }
                    }
                } catch (Exception e) {
                    MLog.e("sendMessage error", e);
                }
            }
        });
    }

    /**
     * Chooses by message id. Ids 1, 3 and 5 are cast to Login, Logout and MicReq. Id 9 is answered
     * from local state, and any other id goes straight to TCP.
     */
    private void handleOutgoing(BaseMessage msg, TlvSignal signal) {
        switch (msg.getMessageId()) {
            case 1:
                MLog.i("login");
                // Cached before checking it, so that a connect started below can send it later; it
                // is cleared again if the ids are empty.
                cachedLogin = (Login) msg;
                // An empty room id or user id gets a local LoginParameterError response, and
                // nothing is sent.
                if (TextUtils.isEmpty(cachedLogin.getRoomId()) || TextUtils.isEmpty(cachedLogin.getUserId())) {
                    MLog.i("useId and roomId can not be null");
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(cachedLogin.getMessageSerialNum());
                    loginRes.setResult(ErrorCode.RtvRespResultType_LoginParameterError);
                    loginRes.setMsg("useId and roomId can not be null");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    cachedLogin = null;
                } else {
                    // When connected, the login is sent and also registered with requestManager,
                    // so a missing response ends in timeoutCallback.
                    if (tcpClient.isConnected()) {
                        tcpClient.sendSignal(signal);
                        requestManager.sendMessage(msg.getMessageId(), msg);
                    } else {
                        MLog.i("login , not connect ,connect first");
                        // The login is not sent now. When TCP reports connection state 0,
                        // TcpConnectCallback resends cachedLogin through sendMessage.
                        connectTcp();
                    }
                }
                break;

            // micUp and cachedLogin are cleared first, so neither mic recovery nor an automatic
            // login comes back after the disconnect. The server gets the signal only if TCP is up,
            // but the app always gets a local success with result 0.
            case 3:
                Logout logout = (Logout) msg;
                MLog.i("logout  disconnect net");
                micUp = false;
                cachedLogin = null;
                if (tcpClient.isConnected()) {
                    tcpClient.sendSignal(signal);
                }
                // Drops pending login and mic timeouts so none fires for a session that has ended.
                requestManager.clear();
                stopPull();
                stopPush();
                disconnectAll();
                LogoutRes res = new LogoutRes();
                res.setResult(0);
                res.setMessageSerialNum(logout.getMessageSerialNum());
                res.setMsg("logout success");
                MessageDispatch.getInstance().dispatchMessage(res.getMessageId(), res);
                break;

            // Before login, a mic request gets local result 10004 and no signal is sent. After
            // login, mic down is answered locally at once, while mic up is registered for a
            // timeout and waits for the server's OnMicResp.
            case 5:
                MicReq req = (MicReq) msg;
                if (!loggedIn) {
                    MLog.i("have not login,please login first");
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setMicType(req.getMicType());
                    micReqRes.setMessageSerialNum(req.getMessageSerialNum());
                    micReqRes.setResult(10004);
                    micReqRes.setMsg("have not login,please login first");
                    MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                } else {
                    if (req.getMicType() == VoiceConstant.MIC_TYPE_DOWN) {
                        MLog.i("mic down");
                        micUp = false;
                        stopPush();
                        // Removes the entry of the user named in the request from the speaker
                        // list.
                        micInfoStore.removeMic(req.getUserId());
                        MicReqRes micReqRes = new MicReqRes();
                        micReqRes.setMicType(VoiceConstant.MIC_TYPE_DOWN);
                        micReqRes.setMessageSerialNum(req.getMessageSerialNum());
                        micReqRes.setResult(0);
                        micReqRes.setMsg("mic down success");
                        MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                    } else {
                        requestManager.sendMessage(msg.getMessageId(), msg);
                    }
                    // Sent for both mic down and mic up, after the local handling.
                    tcpClient.sendSignal(signal);
                }
                break;

            // Id 9 never reaches the network; the reply is dispatched under id 16 and carries the
            // speaker list.
            case 9:
                MessageDispatch.getInstance().dispatchMessage(16, micInfoStore.getMicQueryList());
                break;
            default:
                tcpClient.sendSignal(signal);
                break;
        }
    }

    /**
     * Recording starts only with record permission; without it, NoMicPermissionRecordError is
     * dispatched instead of throwing. Captured frames then reach audioDataCallback.
     */
    @Override
    public void startPush() {
        if (audioEngine != null) {
            audioEngine.setUserId(AppInfo.getInstance().getUserId());
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                audioEngine.getRecorder().start();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchError(ErrorCode.RtvRespResultType_NoMicPermissionRecordError, "had not recrord audio permission,please request first");
            }
        }
    }

    /**
     * Uses the same permission check, so without permission the recorder is not stopped and the
     * same error is dispatched.
     */
    @Override
    public void stopPush() {
        if (audioEngine != null) {
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                audioEngine.getRecorder().stop();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchError(ErrorCode.RtvRespResultType_NoMicPermissionRecordError, "had not recrord audio permission,please request first");
            }
        }
    }

    @Override
    public void startPull() {
        if (audioEngine != null) {
            audioEngine.getPlayer().start();
        }
    }

    @Override
    public void stopPull() {
        if (audioEngine != null) {
            audioEngine.getPlayer().stop();
        }
    }

    /**
     * Called when a LoginRoomNotify arrives, to start playing that user's audio.
     */
    @Override
    public void startPull(final String userId) {
        if (audioEngine != null) {
            MLog.i("start pull : " + userId);
            audioEngine.startPullUser(userId);
        }
    }

    @Override
    public void stopPull(String userId) {
        if (audioEngine != null) {
            MLog.i("stop pull : " + userId);
            audioEngine.stopPullUser(userId);
        }
    }


    /**
     * The callback is read when each volume update runs on the main thread, so setting null stops
     * later deliveries, including ones already posted.
     */
    @Override
    public void setVolumeCallback(VolumeCallback callback) {
        this.volumeCallback = callback;
    }

    /**
     * On result 0 it sets loggedIn, starts and resets playback, starts the TCP heartbeat and
     * connects UDP using the host, port and session id from the response, not from ConfigManager.
     * On failure it only clears loggedIn. Either way handleSignal then passes the response to the
     * app.
     */
    private void onLoginRoomResp(LoginRoomResp loginRoomResp) {
        if (loginRoomResp.getResult() == 0) {
            loggedIn = true;
            MLog.i("login success ,start play");
            audioEngine.getPlayer().start();
            audioEngine.reset();
            tcpClient.startHeartbeat();
            ConnectionParam udpParam = ConnectionParam.create()
                    .setAddress(loginRoomResp.getUdpHost(), loginRoomResp.getUdpPort())
                    .setType("UDP")
                    .setSessionId(loginRoomResp.getSessionId())
                    .build();
            MLog.d("Udp Param : " + DataJsonTranslation.objectToJson(udpParam));
            udpClient.setConfigParam(udpParam);
            udpClient.connect();
            // Restore the mic-up state held before the reconnect
            if (micUp) {
                MLog.i("forward is mic up status, recover mic up");
                // loggedIn is already true here, so when the posted request reaches handleOutgoing
                // it passes the login check and is sent.
                sendMicReq(VoiceConstant.MIC_TYPE_UP);
            }
        } else {
            loggedIn = false;
            MLog.i("login fail : " + loginRoomResp.getMsg());
        }
    }

    /**
     * Builds the request from AppInfo's app, room and user ids and sends it through sendMessage,
     * so it runs after the current handler task.
     */
    private void sendMicReq(byte micType) {
        MicReq req = new MicReq();
        req.setMicType(micType);
        req.setAppId(AppInfo.getInstance().getAppId());
        req.setRoomId(AppInfo.getInstance().getRoomId());
        req.setUserId(AppInfo.getInstance().getUserId());
        sendMessage(req);
    }

    /**
     * A single shared instance, so cancelDelayConnect can remove it with removeCallbacks.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    /**
     * With no network it schedules itself again, so it checks every 10 seconds until the network
     * returns or release clears initialized. tcpClient.connect reuses the parameters last set by
     * connectTcp.
     */
    private void reconnect() {
        if (initialized) {
            if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                MLog.i("tcp reconnect");
                tcpClient.connect();
            } else {
                MLog.i("net is not connected ,not reconnect");
                delayConnect();
            }
        } else {
            MLog.i("no init,not reconnect");
        }
    }

    /**
     * Each call adds another run after 10000 ms; callers that need one pending run call
     * cancelDelayConnect first.
     */
    private void delayConnect() {
        MLog.i("delayConnect");
        backgroundHandler.postDelayed(reconnectTask, 10000L);
    }

    private void cancelDelayConnect() {
        MLog.i("cancerDelayConnect");
        backgroundHandler.removeCallbacks(reconnectTask);
    }

    /**
     * Signals the codec cannot map to a message come back as null and are dropped silently; the
     * null check covers signals that arrive before init.
     */
    private void onReceiveSignal(TlvSignal signal) {
        if (messageCodec != null) {
            BaseMessage message = messageCodec.parseSignal(signal);
            if (message != null) {
                MLog.d("receive message :  " + message.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(message));
                MessageDispatch.getInstance().dispatchMessage(message.getMessageId(), message);
            }
        }
    }

    /**
     * Adds a user with status 1 only if absent, so repeated frames from the same user never
     * replace an existing entry. Used for received frames and for the local user's sent frames.
     */
    private void recordMicInfo(SendMessageReq sendMessageReq) {
        if (micInfoStore.getMic(sendMessageReq.getUserId()) == null) {
            MicInfo micInfo = new MicInfo();
            micInfo.setMicStatus(1);
            micInfo.setRoomId(sendMessageReq.getRoomId());
            micInfo.setUserId(sendMessageReq.getUserId());
            micInfoStore.putMic(micInfo);
        }
    }

    /**
     * A timed-out login is reported with result 10001 and then resent through sendMessage, which
     * registers it again when TCP is up; so login retries after each timeout until a response
     * removes it or the channel is cleared. A timed-out mic request is only reported, and any
     * other id is ignored.
     */
    private MessageChannel.Callback timeoutCallback = new MessageChannel.Callback() {
        @Override
        public <Msg extends BaseMessage> void onMessage(int msgType, Msg msg) {
            MLog.i("time out message : " + msg.getClass().getSimpleName() + " : " + DataJsonTranslation.objectToJson(msg));
            switch (msg.getMessageId()) {
                case 1:
                    MLog.i("login time out");
                    Login login = (Login) msg;
                    LoginRes loginRes = new LoginRes();
                    loginRes.setMessageSerialNum(login.getMessageSerialNum());
                    loginRes.setResult(10001);
                    loginRes.setMsg("login time out, login again");
                    MessageDispatch.getInstance().dispatchMessage(loginRes.getMessageId(), loginRes);
                    sendMessage(msg);
                    break;
                case 5:
                    MLog.i("mic req time out");
                    MicReq req = (MicReq) msg;
                    MicReqRes micReqRes = new MicReqRes();
                    micReqRes.setMicType(req.getMicType());
                    micReqRes.setMessageSerialNum(req.getMessageSerialNum());
                    micReqRes.setResult(10001);
                    micReqRes.setMsg("mic req time out");
                    MessageDispatch.getInstance().dispatchMessage(micReqRes.getMessageId(), micReqRes);
                    break;
            }
        }
    };


    /**
     * Received signals go to handleSignal on the background handler; send results go to
     * messageCodec.
     */
    private class TcpConnectCallback implements IConnectCallBack {
        @Override
        public void onReceive(Object data) {
            handleSignal((TlvSignal) data);
        }

        @Override
        public void onSend(boolean success, Object data) {
            onSignalSent(success, (TlvSignal) data);
        }

        /**
         * Other states only log. State 0 either resumes a cached login or tells the app that the
         * server is connected.
         */
        @Override
        public void onConnectionStatus(ConnectionState connectionState) {
            MLog.i(" Connection State : " + connectionState.connectionState);
            switch (connectionState.connectionState) {
                case 0:
                    if (cachedLogin != null) {
                        MLog.i("cacheLogin != null, login");
                        sendMessage(cachedLogin);
                    } else {
                        MLog.i("cacheLogin == null, callback connect server success");
                        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_CONNECTED_SUCCESS, "connect server success");
                    }
                    break;
                // States 2, 5 and 8 drop both connections, clearing loggedIn, and reconnect TCP
                // after the retry delay, in place of any pending retry, if still initialised.
                case 2:
                case 5:
                case 8:
                    if (initialized) {
                        disconnectAll();
                        // Cancelling before scheduling keeps at most one reconnect task pending.
                        cancelDelayConnect();
                        delayConnect();
                    } else {
                        MLog.i("no init,not reconnect");
                    }
                    break;
            }
        }

        /**
         * Posted to the background handler so incoming signals are handled in order with outgoing
         * sends. Most cases fall through to onReceiveSignal so the app also gets the message; code
         * 4 and a mic-down OnMicResp return early and are not forwarded.
         */
        public void handleSignal(final TlvSignal signal) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (signal != null) {
                            switch (signal.getHeader().getMsgCode()) {
                                case 2:
                                    // Removes the pending login (id 1) so its timeout cannot fire
                                    // once the response is in.
                                    requestManager.removeMessage(1);
                                    onLoginRoomResp((LoginRoomResp) signal);
                                    break;

                                case 4:
                                    MLog.i("logout success");
                                    // Not forwarded; the app already got a local LogoutRes when
                                    // logout was sent.
                                    return;

                                case 7:
                                    LoginRoomNotify loginRoomNotify = (LoginRoomNotify) signal;
                                    startPull(loginRoomNotify.getUserId());
                                    break;

                                case 9:
                                    // The user who left stops being played and is removed from the
                                    // speaker list.
                                    LogoutRoomNotify logoutRoomNotify = (LogoutRoomNotify) signal;
                                    stopPull(logoutRoomNotify.getUserId());
                                    micInfoStore.removeMic(logoutRoomNotify.getUserId());
                                    break;

                                case 22:
                                    OnMicResp onMicResp = (OnMicResp) signal;
                                    // Clears the pending mic request (id 5). Mic up sets micUp, so
                                    // a later login asks for the mic again, and starts recording.
                                    requestManager.removeMessage(5);
                                    if (onMicResp.getMicType() == VoiceConstant.MIC_TYPE_UP) {
                                        micUp = true;
                                        startPush();
                                    } else {
                                        MLog.i("receive server OnMicResp  mic down");
                                        return;
                                    }
                                    break;
                            }
                            onReceiveSignal(signal);
                        }
                    } catch (Exception e) {
                        MLog.e("voice service error", e);
                    }
                }
            });
        }


        /**
         * Send results are passed to messageCodec under the header's message id; signals without a
         * header or id are skipped.
         */
        public void onSignalSent(boolean success, TlvSignal signal) {
            if (signal != null && signal.getHeader() != null && signal.getHeader().getMessageId() != null) {
                messageCodec.dispatchPending(signal.getHeader().getMessageId(), success);
            }
        }
    }

    /**
     * Unlike TCP, states 2 and 5 reconnect UDP at once with the same parameters and no delay, and
     * only while initialized. handleSignal here runs on the calling thread, not the background
     * handler.
     */
    private class UdpConnectCallback implements IConnectCallBack {
        @Override
        public void onReceive(Object data) {
            handleSignal((TlvSignal) data);
        }

        @Override
        public void onSend(boolean success, Object data) {
            onSignalSent(success, (TlvSignal) data);
        }

        @Override
        public void onConnectionStatus(ConnectionState connectionState) {
            switch (connectionState.connectionState) {
                case 2:
                case 5:
                    if (initialized) {
                        MLog.i("Udp reconnect");
                        udpClient.disConnect();
                        udpClient.connect();
                    }
                    break;
            }
        }

        /**
         * Only message code 5 is handled. Voice frames go to the audio engine, and other message
         * types are passed to the app.
         */
        public void handleSignal(TlvSignal signal) {
            if (signal != null) {
                switch (signal.getHeader().getMsgCode()) {
                    case 5:
                        SendMessageReq sendMessageReq = (SendMessageReq) signal;
                        if (sendMessageReq.getMsgType() == VoiceConstant.MSG_TYPE_VOICE) {
                            // A frame is played only if its sample rate and codec match the local
                            // audioParam; for example, with local 16000 Hz AMR, a frame at 8000 Hz
                            // is dropped.
                            if (sendMessageReq.getSampleRate() == audioParam.sampleSizeInHz &&
                                    sendMessageReq.getVoiceEncodeType() == audioParam.audioCodeFormat) {
                                // The container comes from the engine's own buffer pool instead of
                                // a new allocation.
                                ByteAudioData byteAudioData = audioEngine.getAudioBuffer().obtain();
                                byteAudioData.setData(sendMessageReq.getMsgBody());
                                byteAudioData.setContext(sendMessageReq.getUserId());
                                byteAudioData.setTimeStamp(sendMessageReq.getTimestemp());
                                byteAudioData.setAgvPower(Float.valueOf(sendMessageReq.getAgvPower()));
                                // The level is the average power times 10, cut to an int; for
                                // example "0.35" parses to 0.35, times 10 is 3.5, giving 3.
                                byteAudioData.setLevel((int) (byteAudioData.getAgvPower() * 10));
                                byteAudioData.setSampleRate(sendMessageReq.getSampleRate());
                                byteAudioData.setVoiceEncodeType(sendMessageReq.getVoiceEncodeType());
                                audioEngine.playAudio(byteAudioData);
                                recordMicInfo(sendMessageReq);
                                // Reset after a good frame so the next mismatch is reported again.
                                mismatchWarned = false;
                            } else {
                                // Report a rate or format mismatch only once until matching audio arrives
                                if (!mismatchWarned) {
                                    MLog.i("audio simaple rate or format not match");
                                    MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_FORMAT_MIS_MATCH, "audio simaple rate or format not match");
                                }
                                mismatchWarned = true;
                            }
                        } else {
                            onReceiveSignal(signal);
                        }
                        break;
                }
            }
        }

        /**
         * Only non-voice SendMessageReq results reach messageCodec; the many per-frame voice sends
         * and all other signal types are skipped.
         */
        public void onSignalSent(boolean success, TlvSignal signal) {
            if (signal instanceof SendMessageReq) {
                SendMessageReq sendMessageReq = (SendMessageReq) signal;
                if (sendMessageReq != null && sendMessageReq.getHeader() != null
                        && sendMessageReq.getHeader().getMessageId() != null
                        && sendMessageReq.getMsgType() != VoiceConstant.MSG_TYPE_VOICE) {
                    messageCodec.dispatchPending(sendMessageReq.getHeader().getMessageId(), success);
                }
            }
        }
    }

    /**
     * Status changes are handled on the background handler. Status 0 drops both connections; 1 and
     * 2 start a TCP connect only when TCP is down and a cached login exists to resume.
     */
    private class NetStatusListener implements NetworkStatusReceiver.NetStatusCallback {

        @Override
        public void onStatus(final int status) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("cur net status : " + status);
                    switch (status) {
                        case 0:
                            disconnectAll();
                            break;
                        case 1:
                        case 2:
                            if (!tcpClient.isConnected() && cachedLogin != null) {
                                connectTcp();
                            } else {
                                MLog.i("tcpNetService.isConnected()");
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Type 4 carries a captured frame. The reused request gets fresh room and user ids from
     * AppInfo on each frame. Frames are sent only while UDP is connected and are otherwise
     * dropped; after a send the local user is recorded in the speaker list.
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int type, Object obj, int loop) {
            switch (type) {
                case 4:
                    ByteAudioData byteAudioData = (ByteAudioData) obj;
                    if (pendingAudioReq == null) {
                        pendingAudioReq = MessageBuilder.builderSendMessageReq();
                    }
                    pendingAudioReq.setRoomId(AppInfo.getInstance().getRoomId());
                    pendingAudioReq.setUserId(AppInfo.getInstance().getUserId());
                    pendingAudioReq.setMsgType(VoiceConstant.MSG_TYPE_VOICE);
                    pendingAudioReq.setMsgBody(byteAudioData.getData());
                    pendingAudioReq.setSampleRate(byteAudioData.getSampleRate());
                    pendingAudioReq.setVoiceEncodeType(byteAudioData.getVoiceEncodeType());
                    pendingAudioReq.setTimestemp(byteAudioData.getTimeStamp());
                    pendingAudioReq.setAgvPower(String.valueOf(byteAudioData.getAgvPower()));
                    pendingAudioReq.setExt1(null);
                    pendingAudioReq.setExt2("");
                    if (udpClient != null && udpClient.isConnected()) {
                        udpClient.sendSignal(pendingAudioReq);
                        recordMicInfo(pendingAudioReq);
                    }
                    break;
            }
        }
    };

    /**
     * Relays engine volume levels to the main thread for the app's callback.
     */
    private VolumeCallback volumeLevelCallback = new VolumeCallback() {
        @Override
        public void onVolumeLevel(final String userId, final int level) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (volumeCallback != null) {
                        volumeCallback.onVolumeLevel(userId, level);
                    }
                }
            });
        }
    };


    /**
     * Clears pending timeouts and loggedIn but keeps micUp and cachedLogin, so a later connect can
     * log in again and restore the mic. Each connection is closed only if it is connected.
     */
    private void disconnectAll() {
        requestManager.clear();
        loggedIn = false;
        if (tcpClient.isConnected()) {
            tcpClient.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }

        if (udpClient.isConnected()) {
            udpClient.disConnect();
        } else {
            MLog.i("udpNetService is not connected");
        }
    }

    /**
     * Recorder errors are logged and dispatched to the app as error 10006 with the recorder's
     * message.
     */
    private AudioErrorCallback audioErrorCallback = new AudioErrorCallback() {
        @Override
        public void onError(int errorCode, String info) {
            MLog.e("audioErrorCallback : " + info);
            MessageDispatch.getInstance().dispatchError(10006, info);
        }
    };

}
