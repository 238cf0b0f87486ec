/*
 * Process-wide singleton that turns TlvSignal objects into byte frames and back, handing the codec
 * work to TlvCodecUtil along with one shared DefaultTlvStore of per-class metadata.
 * addTypeMetaCache loads signal classes into that store, buildHeader stamps outgoing messages with
 * a rolling id, and the encode and decode methods read the store. Caught codec failures are
 * printed and give a null result, so callers must check for null.
 */
package com.renvatec.tlv.v1;

import com.lib.commonlib.utils.DataJsonTranslation;
import com.lib.commonlib.utils.MLog;
import com.lib.commonlib.utils.bytes.ByteTools;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class TlvManagerV1 {
    private static TlvManagerV1 instance = null;
    private DefaultTlvStore defaultTlvStore;
    /**
     * Starts at 0 and is wrapped back to 0 after Integer.MAX_VALUE is handed out.
     */
    private AtomicLong messageId = new AtomicLong(0);
    /**
     * Makes addTypeMetaCache one-shot: later lists are ignored even if they hold new classes.
     */
    private boolean addTypeFlag = false;

    public static TlvManagerV1 getInstance() {
        if (instance == null) {
            synchronized (TlvManagerV1.class) {
                if (instance == null) {
                    instance = new TlvManagerV1();
                }
            }
        }
        return instance;
    }

    private TlvManagerV1() {
        try {
            defaultTlvStore = new DefaultTlvStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void addTypeMetaCache(List<Class> typeClassList) {
        if (!addTypeFlag) {
            addTypeFlag = true;
            // Each class is tried on its own, so one failure is printed and the rest still load.
            for (Class clz : typeClassList) {
                try {
                    defaultTlvStore.addTypeMetaCache(clz);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public TlvAccessHeader buildHeader(int code, int moduleId){
        long nextId = 0;
        // Under the lock, the caller drawing Integer.MAX_VALUE still uses it, then the counter
        // resets and the next caller gets 0.
        synchronized (this){
            nextId = messageId.getAndIncrement();
            if(nextId == Integer.MAX_VALUE){
                messageId.set(0);
            }
        }
        return TlvCodecUtil.buildHeader(nextId, moduleId, code);
    }

    /**
     * Uses the given id and leaves the rolling counter untouched.
     */
    public TlvAccessHeader buildHeader(int code, int moduleId, long msgid){
        return TlvCodecUtil.buildHeader(msgid, moduleId, code);
    }

    /**
     * 将TlvSignal编码成数组对象
     */
    public byte[] encodeData(TlvSignal signal) {
        byte[] frame = null;
        try {
            frame = TlvCodecUtil.encodeSignal(signal,defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return frame;
    }
    /**
     * 将TlvSignal body code 成数组对象
     */
    public byte[] encodeTlvSignalBody(TlvSignal signal) {
        byte[] dataBody = null;
        try {
            dataBody = TlvCodecUtil.encodeTlvSignal(signal,
                    defaultTlvStore.getTlvFieldMeta(signal.getClass()),defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataBody;
    }

    /**
     * 将data数据(14字节头 + body)解析成对象返回，失败时返回null
     */
    public TlvSignal decode(byte[] data) {
        if (data == null || data.length < TlvAccessHeader.HEADER_LENGTH) {
            return null;
        }
        TlvSignal tlvSignal = null;
        // The header is copied out first because its length field says how many body bytes follow.
        byte[] headBa = new byte[TlvAccessHeader.HEADER_LENGTH];
        System.arraycopy(data, 0, headBa, 0, headBa.length);
        int offset = headBa.length;
        TlvAccessHeader tlvAccessHeader = null;
        try {
            tlvAccessHeader = TlvCodecUtil.decodeHeader(TlvAccessHeader.class, headBa,
                    defaultTlvStore);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return tlvSignal;
        } catch (InstantiationException e) {
            e.printStackTrace();
            return tlvSignal;
        }
        // The length field includes the header, so with a 14-byte header and a length of 30,
        // bodylen is 16.
        int bodylen = tlvAccessHeader.getLength().intValue() - headBa.length;
        // A frame shorter than it declares is only logged, as header JSON and hex, and null is
        // returned.
        if(data.length - headBa.length < bodylen){
            MLog.e("error data head : " + DataJsonTranslation.objectToJson(tlvAccessHeader));
            MLog.e("error data : " + ByteTools.bytesToHexString(data));
        }else {
            // A length below the header size gives a negative bodylen and also null; bytes past
            // the declared length are ignored.
            if (bodylen >= 0) {
                byte[] bodyBa = new byte[bodylen];
                System.arraycopy(data, offset, bodyBa, 0, bodyBa.length);
                offset += bodyBa.length;
                try {
                    tlvSignal = TlvCodecUtil.decodeTlvSignal(tlvAccessHeader,
                            bodyBa, defaultTlvStore);
                    tlvSignal.setHeader(tlvAccessHeader);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tlvSignal;
    }

    /**
     * Decodes a bare body from known module and message codes; no header is parsed or attached.
     */
    public TlvSignal decode(int moduleCode, int msgCode, byte[] bodyBa){
        TlvSignal tlvSignal = null;
        try {
            tlvSignal = TlvCodecUtil.decodeTlvSignal(moduleCode, msgCode,
                    bodyBa, defaultTlvStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tlvSignal;
    }

}
