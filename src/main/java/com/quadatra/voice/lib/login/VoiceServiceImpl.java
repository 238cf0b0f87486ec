/*
 * Runs a voice session in two stages: an HTTP login returns a troops id, token, host and port, and
 * a TCP signalling connection to that host then carries a login request, outgoing audio frames and
 * incoming notifications. init must run first, because it builds the codec, audio engine,
 * translators, TCP manager, network receiver and log storage that every other method uses. Login,
 * sending, received-message handling and reconnects are queued on one background handler, so
 * shared state such as loginInfo, troopsInfo and the mode fields changes on that thread. Volume
 * levels are passed to the main thread. release stops everything once, and only while started.
 */
package com.quadatra.voice.lib.login;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cloud.audio.CloudCodecJni;
import com.quadatra.voice.lib.audio.AudioEngine;
import com.quadatra.voice.lib.common.AppInfo;
import com.quadatra.voice.lib.common.SdkInitializer;
import com.quadatra.voice.lib.config.ConfigManager;
import com.quadatra.voice.lib.config.ProductionConfig;
import com.quadatra.voice.lib.config.TestConfig;
import com.quadatra.voice.lib.connection.SignalConnectionV1;
import com.quadatra.voice.lib.contants.VoiceConstant;
import com.quadatra.voice.lib.interfaces.VoiceService;
import com.quadatra.voice.lib.model.VoiceParam;
import com.quadatra.voice.lib.model.msg.base.BaseMessage;
import com.quadatra.voice.lib.model.msgv1.Login;
import com.quadatra.voice.lib.model.msgv1.LoginRes;
import com.quadatra.voice.lib.model.msgv1.LogoutRes;
import com.quadatra.voice.lib.model.msgv1.MessageId;
import com.quadatra.voice.lib.model.msgv1.MicReqRes;
import com.quadatra.voice.lib.model.msgv1.ModeChangeNotify;
import com.quadatra.voice.lib.model.msgv1.UserMicInfo;
import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.LoginReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageNotify;
import com.quadatra.voice.lib.tlv.protocolv1.message.VoiceMessageReq;
import com.lib.commonlib.CommonLib;
import com.lib.commonlib.broadcast.NetworkStatusReceiver;
import com.lib.commonlib.dispatch.MessageDispatch;
import com.lib.commonlib.http.HttpRequestCallback;
import com.lib.commonlib.log.LogStorage;
import com.lib.commonlib.net.IpUtils;
import com.lib.commonlib.net.client.DefaultTcpClient;
import com.lib.commonlib.net.intefaces.IConnectCallBack;
import com.lib.commonlib.net.param.ConnectionParam;
import com.lib.commonlib.net.param.ConnectionState;
import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.PermssionUtils;
import com.lib.commonlib.utils.network.NetworkUtil;
import com.norletix.audio.buffer.AudioBufferJavaImpl;
import com.norletix.audio.codec.CodecManager;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.interfaces.AudioDataCallback;
import com.norletix.audio.interfaces.VolumeCallback;
import com.norletix.audio.model.AudioParam;
import com.norletix.audio.model.ByteAudioData;
import com.renvatec.tlv.v1.TlvManagerV1;
import com.renvatec.tlv.v1.TlvSignal;

/**
 * desc ：实现语音服务
 */

public class VoiceServiceImpl implements VoiceService {

    /**
     * Login, sends, handling of converted messages, retries and reconnects are all posted here, so
     * they run one at a time on the library's back looper; release empties this queue.
     */
    private Handler backgroundHandler = new Handler(CommonLib.getInstance().getBackLooper());//子线程 的handler
    private Handler mainHandler = new Handler(Looper.getMainLooper());//主线程的handler
    /**
     * Set only when a MSG_LOGIN message goes through sendMessage; login retries, re-login after
     * network changes and the TCP login request all reuse it.
     */
    private Login loginInfo;
    /**
     * Kept from a successful HTTP login; its troops id and token fill the TCP LoginReq, so
     * sendLoginMessage does nothing until this and loginInfo are both set.
     */
    private GetTroopsInfoResp troopsInfo;
    /**
     * True from the end of init until release; it gates login retries and TCP reconnects and makes
     * release take effect only once.
     */
    private boolean started=false;

    private VoiceParam voiceParam;//语音参数
    private AudioParam audioParam;//音频参数

    private TlvToMessageConverter messageConverter;//tlv 转成 消息bean
    private MessageTranslator tlvRequestSender;//发送tlv消息实现
    private LoginManager loginHttpClient;//登录
    private SignalConnectionV1 tcpClientManager;//tcp长链接管理
    private NetworkStatusReceiver networkReceiver;//网络变化广播接收者
    private AudioEngine audioEngine;//音频引擎
    private LogStorage logStorage;//日志存储
    /**
     * One request object, built lazily and reused for every outgoing audio frame; its fields are
     * overwritten before each send.
     */
    private VoiceMessageReq voiceMessageReq;
    private volatile boolean isBusy = false;

    /**
     * Updated from a successful TCP login response and from mode-change notifications, on the
     * background thread.
     */
    private int mode = 0;
    private Byte leaderMode = 0;
    private String leaderId;
    private NetStatusHandler netStatusHandler;
    /** The last scheduled login retry and TCP reconnect, so that they can be cancelled. */
    private Runnable registerTask, reconnectTask;

    @Override
    public void init(Context context, String appId, VoiceParam voiceParam) {
        MLog.i("voice service config : " + DataJsonTranslation.objectToJson(voiceParam));
        this.voiceParam = voiceParam;
        AppInfo.getInstance().setAppId(appId);
        // Registers the message classes from MessageBuilderV1 with the TLV manager before the
        // connection and translators are built in setupComponents.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());

        // Any other environment value leaves the ConfigManager delegate as it was.
        switch (voiceParam.getEnv()) {
            case VoiceParam.ENV_TEST:
                ConfigManager.getInstance().setDelegate(new TestConfig());
                break;
            case VoiceParam.ENV_PRODUCT_INLAND:
                ConfigManager.getInstance().setDelegate(new ProductionConfig());
                break;
            default:
                break;
        }

        SdkInitializer.init(context, appId);

        setupComponents();

        // Set only after every component exists, so retry and reconnect paths that check started
        // never see half-built fields.
        started=true;

        // init does not connect; the connection starts only when a MSG_LOGIN message is passed to
        // sendMessage.
        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_INIT_FINISH,"init finish");

    }

    /**
     * Builds the components in a fixed order: audio format, codec, audio engine, message
     * translators, TCP manager, network receiver, then log storage. The codec copies its settings
     * from audioParam, so encoder and engine agree on AMR, 8000 Hz, 160 frames per buffer and one
     * AEC loop.
     */
    private void setupComponents() {
        audioParam = new AudioParam();
        audioParam.audioCodeFormat = AudioParam.AUDIO_FORMAT_AMR;
        audioParam.sampleSizeInHz = AudioParam.SAMPLE_SIZE_IN_HZ_8000;
        audioParam.setStreamType(voiceParam.getStreamType());
        audioParam.aecLoopCount = 1;
        // FRAMES_PER_BUFFER is static, so this value applies to every AudioParam user in the
        // process; it is then copied into this instance.
        AudioParam.FRAMES_PER_BUFFER = AudioParam.FRAMES_PER_BUFFER_160;
        audioParam.framesPerBuffer = AudioParam.FRAMES_PER_BUFFER;

        // The shared codec parameters are read, overwritten and written back; the library name and
        // JNI object are set before init, which needs them.
        CodecParam codecParam = CodecManager.getInstance().getCodecParam();
        codecParam.sampleSizeInHz = audioParam.sampleSizeInHz;
        codecParam.audioCodeFormat = audioParam.audioCodeFormat;
        codecParam.framesPerBuffer = audioParam.framesPerBuffer;
        codecParam.aecLoopCount = audioParam.aecLoopCount;
        CodecManager.getInstance().setCodecParam(codecParam);
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();

        //audio engine
        audioEngine = AudioEngine.getInstance();
        audioEngine.setAudioParam(audioParam);
        // audioDataCallback sends encoded frames over TCP; volumeCallback passes level changes to
        // the main thread.
        audioEngine.setAudioDataCallback(audioDataCallback);
        audioEngine.setVolumeCallback(volumeCallback);
        audioEngine.setAudioBuffer(new AudioBufferJavaImpl());
        audioEngine.init();

        //messages
        messageConverter = new TlvToMessageConverter();
        tlvRequestSender = new MessageTranslator();
        tlvRequestSender.init();

        //tcp long connection
        tcpClientManager = new SignalConnectionV1();
        tcpClientManager.setConnection(new DefaultTcpClient());
        // TcpCallbackHandler gets received signals, send results and connection states; setHandler
        // passes it the same background handler the rest of the class uses.
        tcpClientManager.setConnectCallBack(new TcpCallbackHandler());
        tcpClientManager.setHandler(backgroundHandler);

        //net wrok status receiver
        networkReceiver = new NetworkStatusReceiver();
        netStatusHandler = new NetStatusHandler();
        // Network changes go to NetStatusHandler, which either starts a new login or drops the TCP
        // connection.
        networkReceiver.setNetStatusCallback(netStatusHandler);
        networkReceiver.setEnable(true);
        networkReceiver.register(CommonLib.getInstance().getContext());

        //log
        MLog.setLogTag(VoiceConstant.LogTag);
        logStorage = new LogStorage();
        logStorage.setContext(CommonLib.getInstance().getContext());
        logStorage.setLogFilePath(VoiceConstant.LogPath);
        logStorage.setLogTag(VoiceConstant.LogTag);
        logStorage.start();
    }

    @Override
    public void release() {
        if(started) {
            started=false;
            // Queued callbacks are cleared first, so no pending login retry or reconnect runs
            // against components being torn down.
            backgroundHandler.removeCallbacksAndMessages(null);
            mainHandler.removeCallbacksAndMessages(null);
            networkReceiver.unRegister();
            audioEngine.release();
            audioEngine.setVolumeCallback(null);
            tcpClientManager.disConnect();
            // Pending request records in MessageTranslator are dropped together with the
            // connection that would have answered them.
            tlvRequestSender.clearPending();
            logStorage.stop();
            CodecManager.getInstance().release();
        }
    }

    @Override
    public <Msg extends BaseMessage> void sendMessage(final Msg msg) {

        // The work is posted to the background handler, so the caller returns at once and the
        // message is handled in order with login and received-message work.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (msg.getMessageId()) {
                    case MessageId.MSG_LOGIN: //login
                        // Stored before the network check, so a login attempted while offline can
                        // still start later from NetStatusHandler.
                        loginInfo = (Login) msg;
                        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                            doRegister((Login) msg);
                        } else {
                            MLog.i("net is not connected, login fail");
                            MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_NET_IS_NOT_CONNECTED, "net is not connected, login fail");
                        }
                        break;
                    case MessageId.MSG_LOOUT: //stop pushing, then send the request as well
                        stopPush();
                    default:
                        // Every other message is converted to a TLV signal and given to the TCP
                        // manager; unlike audio frames, there is no isConnected check here.
                        TlvSignal signal = tlvRequestSender.toSignal(msg);
                        MLog.i("Name :" + msg.getClass().getSimpleName() + ", sendMessage  : " + DataJsonTranslation.objectToJson(msg));
                        tcpClientManager.sendSignal(signal);
                        break;
                }
            }
        });
    }

    /**
     * First login stage over HTTP; the type of the result decides the path: a LoginRes is a
     * rejection, a GetTroopsInfoResp a success.
     */
    private void doRegister(final Login login) {
        MLog.d("doRegister");
        backgroundHandler.removeCallbacks(registerTask);
        // Created on first use and reused by every later attempt.
        if (loginHttpClient == null) {
            loginHttpClient = new LoginManager();
        }
        loginHttpClient.login(login, new HttpRequestCallback() {
            @Override
            public void onResult(Object result) {
                MLog.d("doRegister  onResult : " + (result == null ? "null" : result.getClass().getSimpleName()));
                if (result instanceof LoginRes) {//登录失败
                    MessageDispatch.getInstance().dispatchMessage(MessageId.MSG_LOGIN_RES, result);
                    // In every shown call, login is the same object as loginInfo, so clearing user
                    // id and password here means the retry sends the stored login with both
                    // cleared.
                    if(loginInfo!=null&&started) {
                        MLog.i("login fail ,clear userId and password,login again");
                        login.setPassword(null);
                        login.setUserId(null);
                        registerAgain();
                    }
                } else if (result instanceof GetTroopsInfoResp) {//登录成功
                    GetTroopsInfoResp troopsInfoResp = (GetTroopsInfoResp) result;
                    AppInfo.getInstance().setTroopsId(troopsInfoResp.getTroopsId());
                    troopsInfo=troopsInfoResp;
                    handleTroopsInfo(troopsInfoResp);
                }
            }

            @Override
            public void onError(Exception e) {
                MLog.e("doRegister onError ", e);
                // A transport error is reported as a LoginRes with result -1 and the exception
                // message, the same message id as a server rejection; credentials are left
                // unchanged before retrying.
                LoginRes loginFailResp = new LoginRes();
                loginFailResp.setResult(-1);
                loginFailResp.setMsg(e.getMessage());
                MessageDispatch.getInstance().dispatchMessage(MessageId.MSG_LOGIN_RES, loginFailResp);
                registerAgain();
            }
        });
    }

    /**
     * Retries every 4000 ms only while started and a login is stored. Each failure schedules the
     * next attempt, and each doRegister cancels a pending one, so one chain runs; it ends on
     * success, on release() (which clears queued callbacks), or when the network is down at retry
     * time (status 7).
     */
    private void registerAgain(){
        if(loginInfo!=null&&started) {
            backgroundHandler.postDelayed(registerTask = new Runnable() {
                @Override
                public void run() {
                    if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                        MLog.i(" delayDoRegisterAgain");
                        doRegister(loginInfo);
                    } else {
                        MLog.i("net is not connected, can not register");
                        MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_NET_IS_NOT_CONNECTED, "net is not connected, can not register");
                    }
                }
            }, 4000);
        }
    }
    /**
     * Second stage after HTTP success. An empty or non-IPv4 host dispatches an error and stops,
     * with no retry. If the connection currently points to another host, it is dropped first; then
     * a live connection gets the login at once, otherwise a new connection is opened and the login
     * goes out when state 0 arrives. For example, connected to host A with a response naming host
     * B, disConnect runs, isConnected is false and connectServer opens B.
     */
    private void handleTroopsInfo(GetTroopsInfoResp troopsInfoResp) {
        // The audio engine is reset before every connect or re-login that follows an HTTP success.
        audioEngine.reset();
        if (TextUtils.isEmpty(troopsInfoResp.getHost())) {//ip地址为空
            MessageDispatch.getInstance().dispatchError(VoiceConstant.ERROR_IP_ADDRESS_ERROR,"ip address is empty");
        } else if (!IpUtils.checkIsIpv4(troopsInfoResp.getHost())) {//ip地址格式不对
            MessageDispatch.getInstance().dispatchError(VoiceConstant.ERROR_IP_ADDRESS_ERROR,"ip address format error");
        } else {
            if (tcpClientManager.getConnectionParam() != null && !troopsInfoResp.getHost().equals(tcpClientManager.getConnectionParam().getHost())) {//ip地址发生了变化就得重连
                MLog.i("ip address change,  disconnect");
                tcpClientManager.disConnect();
            }
            if (tcpClientManager.isConnected()) {
                sendLoginMessage();
            } else {
                connectServer(troopsInfoResp.getHost(), troopsInfoResp.getPort());
            }
        }
    }


    /**
     * Called after a successful HTTP stage and again on every new connection (state 0). The token
     * comes from the HTTP stage, and the user info is UserMicInfo as JSON: yunva id from the
     * stored login, plus uid and nickname only when a third-party user is present.
     */
    private void sendLoginMessage(){
        MLog.d("sendLoginMessage");
        if(loginInfo!=null&&troopsInfo!=null) {
            LoginReq loginReq = MessageBuilderV1.buildLoginReq();
            loginReq.setTroopsId(troopsInfo.getTroopsId());
            loginReq.setToken(troopsInfo.getToken());
            UserMicInfo userMicInfo = new UserMicInfo();
            userMicInfo.setActionType(null);
            userMicInfo.setYunvaId(loginInfo.getUserId());
            if (loginInfo.getThirdUser() != null) {
                userMicInfo.setUid(loginInfo.getThirdUser().getUid());
                userMicInfo.setNickname(loginInfo.getThirdUser().getNickname());
            }
            loginReq.setUserInfo(DataJsonTranslation.objectToJson(userMicInfo));
            tcpClientManager.sendSignal(loginReq);
        }else{
            MLog.i("have not register");
        }
    }

    /**
     * The parameters are kept on the TCP manager, so handleTroopsInfo can compare hosts later and
     * the delayed reconnect's connect() reuses them.
     */
    private void connectServer(String host, int port) {
        ConnectionParam connectionParam = ConnectionParam.create()
                .setAddress(host, port)
                .setType("TCP").build();
        MLog.d("Tcp Param : " + DataJsonTranslation.objectToJson(connectionParam));
        tcpClientManager.setConfigParam(connectionParam);
        tcpClientManager.connect();
    }

    @Override
    public void startPush() {
        if (audioEngine != null) {
            // Permission is checked on each start; the user id from AppInfo tags the frames the
            // recorder produces. Without permission, only a status is dispatched.
            if (PermssionUtils.isHadRecordPermision(CommonLib.getInstance().getContext())) {
                audioEngine.setUserId(AppInfo.getInstance().getUserId());
                audioEngine.getRecorder().start();
            } else {
                MLog.i("had not recrord aduio permission,please request first");
                MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_HAVE_NOT_RECORD_AUDIO_PERMISSION, "had not recrord aduio permission,please request first");
            }
        }
    }

    @Override
    public void stopPush() {
        // The null checks here and below only matter before init, when audioEngine has not been
        // created.
        if (audioEngine != null) {
            audioEngine.getRecorder().stop();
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
     * Starts or stops playback for one user inside the engine, separate from the player start and
     * stop above.
     */
    @Override
    public void startPull(String userId) {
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
     * The app's listener; it may be null, and it is read at delivery time on the main thread, so
     * replacing it also affects levels already queued.
     */
    private VolumeCallback userVolumeCallback;
    @Override
    public void setVolumeCallback(VolumeCallback volumeCallback) {
        userVolumeCallback = volumeCallback;
    }

    /**
     * Only data type 4 is handled: the frame bytes go into the shared voiceMessageReq with the
     * current troops id and the user id parsed as a long. Frames produced while TCP is down are
     * dropped, not queued.
     */
    private AudioDataCallback audioDataCallback = new AudioDataCallback() {
        @Override
        public void onData(int dataType, Object data, int result) {
            switch (dataType) {
                case 4:
                    ByteAudioData voiceData = (ByteAudioData) data;
                    if (voiceMessageReq == null) {
                        voiceMessageReq = MessageBuilderV1.buildVoiceMessageReq();
                    }
                    voiceMessageReq.setMsg(voiceData.getData());
                    voiceMessageReq.setTroopsId(AppInfo.getInstance().getTroopsId());
                    voiceMessageReq.setYunvaId(Long.valueOf(AppInfo.getInstance().getUserId()));
                    voiceMessageReq.setExpand("");
                    if (tcpClientManager.isConnected()) {
                        tcpClientManager.sendSignal(voiceMessageReq);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    private VolumeCallback volumeCallback = new VolumeCallback() {
        @Override
        public void onVolumeLevel(final String userId, final int level) {
            // Levels from the engine are posted to the main thread before the app's listener sees
            // them.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (userVolumeCallback != null) {
                        userVolumeCallback.onVolumeLevel(userId, level);
                    }
                }
            });

        }
    };


    /**
     * Heartbeat starts only after the server accepts the TCP login, then playback starts;
     * recording is not started here but on a mic response with mic type up.
     */
    private void onLoginSuccess(LoginRes res) {
        tcpClientManager.startHeartbeat();
        startPull();
    }

    /**
     * Receives events from the TCP manager and casts each payload to TlvSignal.
     */
    private class TcpCallbackHandler implements IConnectCallBack {

        @Override
        public void onReceive(Object data) {
            handleSignal((TlvSignal) data);

        }

        @Override
        public void onSend(boolean success, Object data) {
            onSendResult(success, (TlvSignal) data);
        }

        public void handleSignal(TlvSignal signal) {
            if (signal == null) {
                MLog.i("onReceive messageReceived == null");
                return;
            }
            switch (signal.getHeader().getMsgCode()) {
                // Signals with message code 4104 are ignored: not converted, played or dispatched.
                case 4104:
                    break;
                default:
                    // Audio notifications skip conversion and the background queue: the bytes go
                    // into a pooled buffer from the engine, tagged AMR at 8000 Hz with the
                    // sender's yunva id as context, and are played on the callback's own thread.
                    if (signal instanceof VoiceMessageNotify) {
                        VoiceMessageNotify voiceMessageNotify = (VoiceMessageNotify) signal;
                        ByteAudioData data = audioEngine.getAudioBuffer().obtain();
                        data.setData(voiceMessageNotify.getMsg());
                        data.setVoiceEncodeType(AudioParam.AUDIO_FORMAT_AMR);
                        data.setContext(String.valueOf(voiceMessageNotify.getYunvaId()));
                        data.setSampleRate(AudioParam.SAMPLE_SIZE_IN_HZ_8000);
                        audioEngine.playAudio(data);
                    } else {
                        MLog.d(signal.getClass().getSimpleName() + " onReceive ： " + DataJsonTranslation.objectToJson(signal));
                        // Other signals are converted to messages, and their handling is posted to
                        // the background handler so state updates run in order with sendMessage
                        // and login work.
                        final BaseMessage messageReceived = messageConverter.toMessage(signal);
                        MLog.d("onReceive message : " + DataJsonTranslation.objectToJson(messageReceived));
                        backgroundHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (messageReceived != null) {
                                    switch (messageReceived.getMessageId()) {
                                        case MessageId.MSG_LOGIN_RES:
                                            LoginRes loginRes = (LoginRes) messageReceived;
                                            // Only result 0 counts as success; any other result
                                            // just falls through to the dispatch below.
                                            if (loginRes.getResult() == 0) {
                                                MLog.i("login success");
                                                onLoginSuccess(loginRes);
                                                mode = loginRes.getMode();
                                                // A missing leader mode in the login response is
                                                // stored as 0.
                                                leaderMode = loginRes.getLeaderMode() == null ? 0 : loginRes.getLeaderMode();
                                                leaderId = String.valueOf(loginRes.getLeaderId());
                                            }
                                            break;
                                        case MessageId.MSG_LOOUT_RES:
                                            LogoutRes logoutRes = (LogoutRes) messageReceived;
                                            if (logoutRes.getResult() == 0) {
                                                MLog.i("logout success");

                                            }
                                            break;
                                        case MessageId.MSG_MIC_REQ_RES:
                                            MicReqRes micReqRes = (MicReqRes) messageReceived;
                                            if (micReqRes.getResult() == 0) {
                                                // A successful mic response starts recording when
                                                // the mic type is MIC_TYPE_UP and stops it for any
                                                // other type.
                                                if (micReqRes.getMicType() == VoiceConstant.MIC_TYPE_UP) {
                                                    startPush();//开启推流
                                                } else {
                                                    stopPush();//关闭推流
                                                }
                                            }
                                            break;
                                        case MessageId.MSG_MODE_CHANGE_NOTIFY:
                                            ModeChangeNotify changeNotify = (ModeChangeNotify) messageReceived;
                                            mode = changeNotify.getMode();
                                            // Unlike the login path, the notified leader mode is
                                            // stored as received, null included.
                                            leaderMode = changeNotify.getLeaderMode();
                                            // A leader id is kept only when leader mode equals
                                            // MIC_HAVE_LEADER; otherwise it is cleared.
                                            if (changeNotify.getLeaderMode() != null && changeNotify.getLeaderMode() == VoiceConstant.MIC_HAVE_LEADER) {
                                                leaderId = changeNotify.getUserId();
                                            } else {
                                                leaderId = null;
                                            }
                                            break;
                                        default:
                                            break;

                                    }
                                    // Every converted message is dispatched after its own
                                    // handling, including ids not listed above; a null conversion
                                    // is dropped without dispatch.
                                    MessageDispatch.getInstance().dispatchMessage(messageReceived.getMessageId(), messageReceived);
                                }
                            }
                        });
                    }
                    break;
            }
        }

        /**
         * Sends the result to MessageTranslator under the signal's message id; signals with no
         * header or message id are ignored.
         */
        public void onSendResult(boolean isSuccess, TlvSignal tlvSignal) {
            if (tlvSignal == null || tlvSignal.getHeader() == null || tlvSignal.getHeader().getMessageId() == null) {
                return;
            }
            tlvRequestSender.onResponse(tlvSignal.getHeader().getMessageId(), isSuccess);
        }

        @Override
        public void onConnectionStatus(ConnectionState connectionState) {
            MLog.i(" Connection State : " + connectionState.connectionState);
            // State 0 sends the login over the new connection. States 2, 5 and 8 tear the
            // connection down and, while started and online, reconnect after 4000 ms in place of
            // any pending reconnect.
            switch (connectionState.connectionState) {
                case 0:
                    sendLoginMessage();
                    MessageDispatch.getInstance().dispatchStatus(VoiceConstant.STATUS_CONNECTED_SUCCESS,"connect server success");
                    break;
                case 2:
                case 5:
                case 8:
                    // After release has cleared started, these states no longer lead to a
                    // reconnect.
                    if(started) {
                        disconnectTcp();
                        if (NetworkUtil.isNetworkConnected(CommonLib.getInstance().getContext())) {
                            MLog.i("tcp reconnect");
                            backgroundHandler.removeCallbacks(reconnectTask);
                            backgroundHandler.postDelayed(reconnectTask = new Runnable() {
                                @Override
                                public void run() {
                                    // Reuses the parameters last set by connectServer; when it
                                    // succeeds, state 0 sends the login again.
                                    tcpClientManager.connect();
                                }
                            }, 4000);
                        } else {
                            MLog.i("net is not connected ,not reconnect");
                        }
                    }
                    break;
                default:
                    break;
            }

        }

    }
    /**
     * Disconnects only when the manager reports a connection; otherwise it just logs.
     */
    private void disconnectTcp(){
        if (tcpClientManager.isConnected()) {
            tcpClientManager.disConnect();
        } else {
            MLog.i("tcpNetServic is not connected");
        }
    }
    /**
     * Each status is handled on the background handler, in order with login and connection work.
     */
    private class NetStatusHandler implements NetworkStatusReceiver.NetStatusCallback {

        @Override
        public void onStatus(final int status) {
            backgroundHandler.post(new Runnable() {
                @Override
                public void run() {
                    MLog.i("cur net status : " + status);
                    switch (status) {
                        case 1:
                        case 2:
                            // With statuses 1 and 2, if TCP is down and a login was ever
                            // requested, the whole login restarts from the HTTP stage, which
                            // returns a fresh token and host.
                            if (!tcpClientManager.isConnected()) {
                                if (loginInfo != null) {
                                    doRegister(loginInfo);
                                }
                            } else {
                                MLog.i("onStatus tcpNetService isConnected");
                            }
                            break;
                        case 0:
                            // Status 0 drops the connection.
                            disconnectTcp();
                            break;
                        default:
                            break;
                    }

                }
            });
        }
    }
}
