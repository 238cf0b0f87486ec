/*
 * Declares native entry points for gender recognition, wave header reading and writing, and
 * resampling. This class does not load the native library, so it must be loaded before any call.
 */
package com.quadatra.speech.jni;

public class SpeechRecognition
{
    // Gender recognition
    public native long gender_recognition_init(int sampleRate, int frames, String modelPath);
    /**
     * mgrParm is the handle returned by gender_recognition_init and is released by
     * gender_recognition_close.
     */
    public native int gender_recognition_frame_vad(long mgrParm, short[] align_in, short[] align_out);
    public native int gender_recognition_stream(long mgrParm, short[] in, int in_num);
    public native int gender_recognition_close(long mgrParm);
    public native int gender_recognition_file(String fileName);
    public native int gender_recognition_wave_write(short[] align_in, int num_frames, short[] align_out, int frame_count);
    public native int gender_wave_writeheader(String fileName, int rate,int channel,int bit);
    public native int gender_wave_readheader(String fileName, int pFormat[]);
    /**
     * Returns a separate handle that gender_resample_do and gender_resample_close take.
     */
    public native long gender_resample_init(int in_rate, int out_rate);
    public native int gender_resample_do(long mgrParm, short[] in, int in_num, short[] out );
    public native void gender_resample_close(long mgrParm);

    public final static int    minFrameSize = 16384;

}
