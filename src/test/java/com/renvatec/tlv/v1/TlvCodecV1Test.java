package com.renvatec.tlv.v1;

import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsListResp;

import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/**
 * v1 signals; runs in its own fork because addTypeMetaCache keeps only its first list.
 */
public class TlvCodecV1Test {

    @BeforeClass
    public static void register() {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
    }

    private static TlvSignal roundTrip(TlvSignal signal) {
        return TlvManagerV1.getInstance().decode(TlvManagerV1.getInstance().encodeData(signal));
    }

    @Test
    public void framesSurviveEncodeThenDecode() {
        GetTroopsListResp resp = new GetTroopsListResp();
        resp.setHeader(TlvManagerV1.getInstance().buildHeader(32, 4096, 4000000000L));
        resp.setResult(0);
        resp.setThirdUsers(Arrays.asList("{\"a\":1}", "", "b"));
        GetTroopsListResp out = (GetTroopsListResp) roundTrip(resp);
        assertEquals(Long.valueOf(4000000000L), out.getHeader().getMessageId());
        assertEquals(Integer.valueOf(0), out.getResult());
        assertEquals(Arrays.asList("{\"a\":1}", "", "b"), out.getThirdUsers());

        ModeSettingReq req = MessageBuilderV1.buildModeSettingReq();
        req.setMode((byte) -1);
        req.setYunvaId(Long.MAX_VALUE);
        req.setNickname("");
        ModeSettingReq back = (ModeSettingReq) roundTrip(req);
        assertEquals(Byte.valueOf((byte) -1), back.getMode());
        assertEquals(Long.valueOf(Long.MAX_VALUE), back.getYunvaId());
        assertEquals("", back.getNickname());
    }

    @Test
    public void httpBodyDecodesByModuleIdAndCode() {
        GetTroopsInfoResp resp = new GetTroopsInfoResp();
        resp.setResult(0);
        resp.setHost("127.0.0.1");
        resp.setPort(9000);
        resp.setToken("t");
        byte[] body = TlvManagerV1.getInstance().encodeTlvSignalBody(resp);
        GetTroopsInfoResp out = (GetTroopsInfoResp) TlvManagerV1.getInstance().decode(45824, 2, body);
        assertEquals("127.0.0.1", out.getHost());
        assertEquals(Integer.valueOf(9000), out.getPort());
        assertEquals("t", out.getToken());
    }
}
