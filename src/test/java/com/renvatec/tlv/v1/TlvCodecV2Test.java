/*
 * Checks the TlvManagerV1 singleton against the v2 message class list. audioFrame fills each field
 * kind: string, byte, byte array, int, long and non-ASCII text. The tests confirm that every field
 * survives a round trip, that an unknown trailing tag is skipped, and that a truncated frame
 * decodes to null.
 */
package com.renvatec.tlv.v1;

import com.quadatra.voice.lib.tlv.MessageBuilder;
import com.quadatra.voice.lib.tlv.protocol.SendMessageReq;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * v2 signals; runs in its own fork because addTypeMetaCache keeps only its first list.
 */
@RunWith(RobolectricTestRunner.class)
public class TlvCodecV2Test {

    @BeforeClass
    public static void register() {
        TlvManagerV1.getInstance().addTypeMetaCache(MessageBuilder.builderMessageClassList());
    }

    private static SendMessageReq audioFrame() {
        SendMessageReq req = MessageBuilder.builderSendMessageReq();
        req.setUserId("u1");
        req.setMsgType((byte) 0);
        // The -2 checks that signed byte values survive encoding and decoding.
        req.setMsgBody(new byte[]{1, -2, 3});
        req.setSampleRate(8000);
        // The timestamp is larger than an int can hold, so a long field must keep all 64 bits.
        req.setTimestemp(1234567890123L);
        // The é is encoded as more than one byte, so this checks that string lengths are counted
        // in bytes.
        req.setTextMsg("héllo");
        return req;
    }

    @Test
    public void frameSurvivesEncodeThenDecode() {
        SendMessageReq req = audioFrame();
        byte[] data = TlvManagerV1.getInstance().encodeData(req);
        // The first four bytes, read in ByteBuffer's default big-endian order, hold the total
        // frame length including themselves.
        assertEquals(data.length, ByteBuffer.wrap(data).getInt());

        SendMessageReq out = (SendMessageReq) TlvManagerV1.getInstance().decode(data);
        assertEquals(5, out.getHeader().getModuleId().intValue());
        assertEquals(req.getHeader().getMessageId(), out.getHeader().getMessageId());
        assertEquals("u1", out.getUserId());
        assertEquals(Byte.valueOf((byte) 0), out.getMsgType());
        assertArrayEquals(new byte[]{1, -2, 3}, out.getMsgBody());
        assertEquals(Integer.valueOf(8000), out.getSampleRate());
        assertEquals(Long.valueOf(1234567890123L), out.getTimestemp());
        assertEquals("héllo", out.getTextMsg());
        // An unset field decodes as null, not as an empty string.
        assertNull(out.getVoiceUrl());
    }

    @Test
    public void unknownTagIsSkipped() {
        byte[] data = TlvManagerV1.getInstance().encodeData(audioFrame());
        // Adds seven bytes: a one-byte tag of 200, a four-byte length of 2 and two value bytes.
        // The leading length is rewritten to the new total so the frame stays consistent.
        byte[] longer = Arrays.copyOf(data, data.length + 7);
        ByteBuffer.wrap(longer).putInt(longer.length).position(data.length)
                .put((byte) 200).putInt(2).put((byte) 9).put((byte) 9);
        SendMessageReq out = (SendMessageReq) TlvManagerV1.getInstance().decode(longer);
        assertEquals("u1", out.getUserId());
    }

    @Test
    public void frameShorterThanItsLengthDecodesToNull() {
        byte[] data = TlvManagerV1.getInstance().encodeData(audioFrame());
        // A frame one byte shorter than its declared length yields null rather than an exception.
        assertNull(TlvManagerV1.getInstance().decode(Arrays.copyOf(data, data.length - 1)));
    }
}
