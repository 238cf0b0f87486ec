/*
 * Round-trips a 400 Hz sine through CodecManager's encode and decode using the native codec
 * library. It covers Opus at 8000 Hz and AMR at 8000 and 16000 Hz. The test then measures how much
 * of the tone survives in the decoded output. The static helpers are public.
 */
package com.norletix.audio.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloud.audio.CloudCodecJni;
import com.norletix.audio.codec.config.CodecParam;
import com.norletix.audio.model.AudioParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CodecManagerTest {

    /** Amplitude of frequency f in x[from, from + n), by a single DFT bin. */
    public static double tone(short[] x, int from, int n, double f, int rate) {
        // Correlates x with a cosine and a sine at f, and 2 * |sum| / n gives the amplitude. For
        // example, 400 Hz at 8000 Hz has a 20-sample period, so n = 640 covers 32 whole periods,
        // and a sine of amplitude 8000 measures about 8000.
        double re = 0, im = 0;
        for (int k = 0; k < n; k++) {
            double w = 2 * Math.PI * f * k / rate;
            re += x[from + k] * Math.cos(w);
            im -= x[from + k] * Math.sin(w);
        }
        return 2 * Math.hypot(re, im) / n;
    }

    public static short[] sine(int n, int start, double f, int amplitude, int rate) {
        short[] x = new short[n];
        for (int i = 0; i < n; i++) {
            // start shifts the phase so that packet p, which begins at sample p * packet,
            // continues the previous packet's sine without a jump.
            x[i] = (short) (amplitude * Math.sin(2 * Math.PI * f * (start + i) / rate));
        }
        return x;
    }

    /**
     * The codec parameters and the JNI binding are set before init.
     */
    public static void initCodec(byte format, int rate, int framesPerBuffer) {
        CodecParam param = CodecManager.getInstance().getCodecParam();
        param.audioCodeFormat = format;
        param.sampleSizeInHz = rate;
        param.framesPerBuffer = framesPerBuffer;
        CodecManager.getInstance().setJniSoName("quadatra");
        CodecManager.getInstance().setCodecJni(new CloudCodecJni());
        CodecManager.getInstance().init();
    }

    /** Three packets of five frames each go through encode and decode with their tone kept. */
    private void roundTrip(byte format, int rate, int frame) {
        initCodec(format, rate, frame);
        CodecManager manager = CodecManager.getInstance();
        manager.openEncodeHandler("u");
        manager.openDecodeHandler("u");
        // Five frames give 800 samples at 8000 Hz and 1600 samples at 16000 Hz.
        int packet = frame * 5;
        short[] decoded = new short[packet];
        for (int p = 0; p < 3; p++) {
            byte[] encoded = new byte[2048];
            int len = manager.encode("u", sine(packet, p * packet, 400, 8000, rate), encoded);
            // len must be fewer bytes than there are samples, which is under half the raw 16-bit
            // size.
            assertTrue("encoded " + len, len > 0 && len < packet);
            byte[] data = java.util.Arrays.copyOf(encoded, len);
            assertEquals(packet, manager.decode("u", data, decoded));
        }
        // Each decode overwrites decoded, so only the last packet is measured. Its first frame is
        // skipped, which leaves 640 samples at 8000 Hz or 1280 at 16000 Hz, both 32 periods of 400
        // Hz.
        double amplitude = tone(decoded, frame, packet - frame, 400, rate);
        // The input amplitude is 8000, and the 5000 to 11000 window allows for codec loss.
        assertTrue(format + "/" + rate + " amplitude " + amplitude, amplitude > 5000 && amplitude < 11000);
        manager.release();
    }

    @Test
    public void opusKeepsTheSignal() {
        roundTrip(AudioParam.AUDIO_FORMAT_OPUS, 8000, 160);
    }

    @Test
    public void amrNarrowbandKeepsTheSignal() {
        roundTrip(AudioParam.AUDIO_FORMAT_AMR, 8000, 160);
    }

    @Test
    public void amrWidebandKeepsTheSignal() {
        roundTrip(AudioParam.AUDIO_FORMAT_AMR, 16000, 320);
    }
}
