/*
 * Checks the TlvManagerV1 singleton against the v1 message class list, which is registered once
 * before any test runs. roundTrip encodes a signal into a full frame and decodes it back. The
 * second test encodes only a body and decodes it by passing the identifying numbers explicitly.
 */
package com.renvatec.tlv.v1;

import com.quadatra.voice.lib.tlv.MessageBuilderV1;
import com.quadatra.voice.lib.tlv.protocol.LoginRoomResp;
import com.quadatra.voice.lib.tlv.protocolv1.ModeSettingReq;
import com.quadatra.voice.lib.tlv.protocolv1.info.GetTroopsInfoResp;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * v1 signals, with the v1 list registered first; runs in its own fork because addTypeMetaCache
 * keeps only its first list.
 */
public class TlvCodecV1Test {

    @BeforeClass
    public static void register() {
        // This registration must happen before any encode or decode, because the singleton keeps
        // only the first list it receives.
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilderV1.builderMessageClassList());
    }

    private static TlvSignal roundTrip(TlvSignal signal) {
        return TlvManagerV1.getInstance().decode(TlvManagerV1.getInstance().encodeData(signal));
    }

    /** The page's v1 list, registered first, decodes the Unity session's v2 frames too. */
    @Test
    public void v1ListDecodesBothProtocols() {
        LoginRoomResp login = new LoginRoomResp();
        // A header is set before encoding, because the frame's header is what the decoder uses to
        // pick a class.
        login.setHeader(TlvManagerV1.getInstance().buildHeader(2, 1));
        login.setSessionId("s1");
        LoginRoomResp v2 = (LoginRoomResp) roundTrip(login);
        assertEquals("s1", v2.getSessionId());

        ModeSettingReq req = MessageBuilderV1.buildModeSettingReq();
        // Long.MAX_VALUE checks that the full 64-bit range survives the round trip.
        req.setYunvaId(Long.MAX_VALUE);
        ModeSettingReq v1 = (ModeSettingReq) roundTrip(req);
        assertEquals(Long.valueOf(Long.MAX_VALUE), v1.getYunvaId());
    }

    @Test
    public void httpBodyDecodesByModuleIdAndCode() {
        GetTroopsInfoResp resp = new GetTroopsInfoResp();
        resp.setResult(0);
        resp.setHost("127.0.0.1");
        resp.setPort(9000);
        resp.setToken("t");
        // Produces the body without a header. The three-argument decode therefore receives 45824
        // and 2 as separate arguments.
        byte[] body = TlvManagerV1.getInstance().encodeTlvSignalBody(resp);
        GetTroopsInfoResp out = (GetTroopsInfoResp) TlvManagerV1.getInstance().decode(45824, 2, body);
        assertEquals("127.0.0.1", out.getHost());
        assertEquals(Integer.valueOf(9000), out.getPort());
        assertEquals("t", out.getToken());
    }
}
