/*
 * Stand-in for the native library "quadatra" (com.cloud.audio.Apm and com.cloud.audio.Jitter).
 * It hands on to Debian's libraries: libopus, libopencore-amrnb (AMR-NB), libvo-amrwbenc and
 * libopencore-amrwb (AMR-WB), and libspeexdsp (echo canceller, preprocess for AGC and VAD,
 * resampler, jitter buffer). bw_run is a plain second-order Butterworth high-pass.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <opus/opus.h>
#include <opencore-amrnb/interf_enc.h>
#include <opencore-amrnb/interf_dec.h>
#include <opencore-amrwb/dec_if.h>
#include <vo-amrwbenc/enc_if.h>
#include <speex/speex_echo.h>
#include <speex/speex_preprocess.h>
#include <speex/speex_resampler.h>
#include <speex/speex_jitter.h>

#define FN(c, n) JNICALL Java_com_cloud_audio_##c##_##n
#define H(h) ((void *)(intptr_t)(h))
#define J(p) ((jlong)(intptr_t)(p))

/* ---------------- Apm: capture processing ---------------- */

typedef struct {
    int rate, fr;                  /* sample rate, 10 ms chunk */
    SpeexEchoState *echo;
    SpeexPreprocessState *pp;      /* AGC and/or VAD of the capture path */
    SpeexPreprocessState *vad;     /* VADActiveVoiceRun's own state */
    short *ring; int cap, rd, rn;  /* rendered audio waiting to be the echo reference */
    short *tmp, *play;
    int level, voice, vad_on;
    double b0, b1, b2, a1, a2, x1, x2, y1, y2; /* Butterworth high-pass */
} apm_t;

static jfieldID fid;

static apm_t *apm(JNIEnv *e, jobject o)
{
    if (!fid) fid = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "handle", "J");
    return H((*e)->GetLongField(e, o, fid));
}

jlong FN(Apm, create)(JNIEnv *e, jobject o, jint rate, jint aec, jint aecm, jint vad, jint agc,
                      jint agc_mode, jint agc_volume, jint target_dbfs)
{
    if (rate <= 0 || rate % 100) return 0;
    apm_t *s = calloc(1, sizeof(apm_t));
    int on = 1, off = 0;
    s->rate = rate; s->fr = rate / 100; s->level = agc_volume; s->voice = 1; s->vad_on = vad;
    s->tmp = malloc(s->fr * sizeof(short)); s->play = malloc(s->fr * sizeof(short));
    if (aec || aecm) {
        s->echo = speex_echo_state_init(s->fr, rate / 5);
        speex_echo_ctl(s->echo, SPEEX_ECHO_SET_SAMPLING_RATE, &rate);
        s->cap = rate / 2;
        s->ring = malloc(s->cap * sizeof(short));
    }
    if (vad || agc) {
        s->pp = speex_preprocess_state_init(s->fr, rate);
        speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_DENOISE, &off);
        speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_VAD, vad ? &on : &off);
        if (agc) {
            float lvl = 32767.0f * powf(10.0f, -target_dbfs / 20.0f);
            speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_AGC, &on);
            speex_preprocess_ctl(s->pp, SPEEX_PREPROCESS_SET_AGC_LEVEL, &lvl);
        }
    }
    double k = tan(M_PI * 100.0 / rate), n = 1.0 / (1.0 + M_SQRT2 * k + k * k);
    s->b0 = n; s->b1 = -2 * n; s->b2 = n;
    s->a1 = 2 * (k * k - 1) * n; s->a2 = (1 - M_SQRT2 * k + k * k) * n;
    return J(s);
}

void FN(Apm, close)(JNIEnv *e, jobject o)
{
    apm_t *s = apm(e, o);
    if (!s) return;
    if (s->echo) speex_echo_state_destroy(s->echo);
    if (s->pp) speex_preprocess_state_destroy(s->pp);
    if (s->vad) speex_preprocess_state_destroy(s->vad);
    free(s->ring); free(s->tmp); free(s->play); free(s);
    (*e)->SetLongField(e, o, fid, 0);
}

jint FN(Apm, AGCSetAnalogLevel)(JNIEnv *e, jobject o, jint v)
{
    apm_t *s = apm(e, o);
    if (!s) return -1;
    s->level = v;
    return 0;
}

jint FN(Apm, AGCAnalogLevel)(JNIEnv *e, jobject o)
{
    apm_t *s = apm(e, o);
    return s ? s->level : -1;
}

jint FN(Apm, VADActiveVoice)(JNIEnv *e, jobject o)
{
    apm_t *s = apm(e, o);
    return s ? s->voice : -1;
}

jint FN(Apm, VADActiveVoiceRun)(JNIEnv *e, jobject o, jshortArray a, jint len)
{
    apm_t *s = apm(e, o);
    if (!s) return -1;
    int on = 1, off = 0, v = 0, n = (*e)->GetArrayLength(e, a);
    if (len < n) n = len;
    if (!s->vad) {
        s->vad = speex_preprocess_state_init(s->fr, s->rate);
        speex_preprocess_ctl(s->vad, SPEEX_PREPROCESS_SET_DENOISE, &off);
        speex_preprocess_ctl(s->vad, SPEEX_PREPROCESS_SET_VAD, &on);
    }
    jshort *x = (*e)->GetShortArrayElements(e, a, NULL);
    for (int i = 0; i + s->fr <= n; i += s->fr) {
        memcpy(s->tmp, x + i, s->fr * sizeof(short));
        v |= speex_preprocess_run(s->vad, s->tmp);
    }
    (*e)->ReleaseShortArrayElements(e, a, x, JNI_ABORT);
    return v;
}

jint FN(Apm, ProcessCaptureData)(JNIEnv *e, jobject o, jshortArray a, jint delay, jint rev_delay, jint key)
{
    apm_t *s = apm(e, o);
    if (!s) return -1;
    int n = (*e)->GetArrayLength(e, a), v = 0;
    jshort *x = (*e)->GetShortArrayElements(e, a, NULL);
    for (int i = 0; i + s->fr <= n; i += s->fr) {
        if (s->echo && s->rn >= s->fr) {
            for (int j = 0; j < s->fr; j++) s->play[j] = s->ring[(s->rd + j) % s->cap];
            s->rd = (s->rd + s->fr) % s->cap; s->rn -= s->fr;
            speex_echo_cancellation(s->echo, x + i, s->play, s->tmp);
            memcpy(x + i, s->tmp, s->fr * sizeof(short));
        }
        if (s->pp) v |= speex_preprocess_run(s->pp, x + i);
    }
    (*e)->ReleaseShortArrayElements(e, a, x, 0);
    s->voice = s->vad_on ? v : 1;
    return 0;
}

jint FN(Apm, ProcessRenderData)(JNIEnv *e, jobject o, jshortArray a, jint len)
{
    apm_t *s = apm(e, o);
    if (!s) return -1;
    if (!s->echo) return 0;
    int n = (*e)->GetArrayLength(e, a);
    if (len < n) n = len;
    jshort *x = (*e)->GetShortArrayElements(e, a, NULL);
    for (int i = 0; i < n; i++) {  /* keeps the newest half second */
        s->ring[(s->rd + s->rn) % s->cap] = x[i];
        if (s->rn < s->cap) s->rn++; else s->rd = (s->rd + 1) % s->cap;
    }
    (*e)->ReleaseShortArrayElements(e, a, x, JNI_ABORT);
    return 0;
}

void FN(Apm, bw_1run)(JNIEnv *e, jobject o, jshortArray in, jshortArray out, jint n)
{
    apm_t *s = apm(e, o);
    if (!s) return;
    if (n > (*e)->GetArrayLength(e, in)) n = (*e)->GetArrayLength(e, in);
    if (n > (*e)->GetArrayLength(e, out)) n = (*e)->GetArrayLength(e, out);
    jshort *x = (*e)->GetShortArrayElements(e, in, NULL), *y = (*e)->GetShortArrayElements(e, out, NULL);
    for (int i = 0; i < n; i++) {
        double v = s->b0 * x[i] + s->b1 * s->x1 + s->b2 * s->x2 - s->a1 * s->y1 - s->a2 * s->y2;
        s->x2 = s->x1; s->x1 = x[i]; s->y2 = s->y1; s->y1 = v;
        y[i] = v > 32767 ? 32767 : v < -32768 ? -32768 : (jshort)lrint(v);
    }
    (*e)->ReleaseShortArrayElements(e, in, x, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, out, y, 0);
}

/* ---------------- Apm: speexdsp resampler ---------------- */

jlong FN(Apm, ResampleCreate)(JNIEnv *e, jobject o, jint quality, jint src_rate)
{
    apm_t *s = apm(e, o);
    int err;
    return s ? J(speex_resampler_init(1, src_rate, s->rate, quality, &err)) : 0;
}

void FN(Apm, ResampleClose)(JNIEnv *e, jobject o, jlong h)
{
    if (h) speex_resampler_destroy(H(h));
}

jint FN(Apm, ResampleRun)(JNIEnv *e, jobject o, jlong h, jshortArray src, jint n, jshortArray dst)
{
    if (!h) return -1;
    spx_uint32_t in_len = n, out_len = (*e)->GetArrayLength(e, dst);
    jshort *x = (*e)->GetShortArrayElements(e, src, NULL), *y = (*e)->GetShortArrayElements(e, dst, NULL);
    speex_resampler_process_int(H(h), 0, x, &in_len, y, &out_len);
    (*e)->ReleaseShortArrayElements(e, src, x, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, dst, y, 0);
    return out_len;
}

/* ---------------- Apm: Opus ---------------- */

typedef struct { OpusEncoder *enc; int ch; } opus_enc_t;

jlong FN(Apm, OpusEncodeCreat)(JNIEnv *e, jobject o, jint rate, jint ch)
{
    int err;
    OpusEncoder *enc = opus_encoder_create(rate, ch, OPUS_APPLICATION_VOIP, &err);
    if (!enc) return 0;
    opus_enc_t *s = malloc(sizeof(opus_enc_t));
    s->enc = enc; s->ch = ch;
    return J(s);
}

void FN(Apm, OpusEncodeInit)(JNIEnv *e, jobject o, jlong h, jint loss)
{
    if (!h) return;
    OpusEncoder *enc = ((opus_enc_t *)H(h))->enc;
    opus_encoder_ctl(enc, OPUS_SET_SIGNAL(OPUS_SIGNAL_VOICE));
    opus_encoder_ctl(enc, OPUS_SET_VBR(1));
    opus_encoder_ctl(enc, OPUS_SET_PACKET_LOSS_PERC(loss));
    opus_encoder_ctl(enc, OPUS_SET_INBAND_FEC(loss > 0));
}

jint FN(Apm, OpusEncodeRun)(JNIEnv *e, jobject o, jlong h, jshortArray pcm, jbyteArray data)
{
    if (!h) return -1;
    opus_enc_t *s = H(h);
    int n = (*e)->GetArrayLength(e, pcm) / s->ch, max = (*e)->GetArrayLength(e, data);
    jshort *x = (*e)->GetShortArrayElements(e, pcm, NULL);
    jbyte *y = (*e)->GetByteArrayElements(e, data, NULL);
    int r = opus_encode(s->enc, x, n, (unsigned char *)y, max);
    (*e)->ReleaseShortArrayElements(e, pcm, x, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, data, y, 0);
    return r;
}

void FN(Apm, OpusEncodeClose)(JNIEnv *e, jobject o, jlong h)
{
    if (!h) return;
    opus_encoder_destroy(((opus_enc_t *)H(h))->enc);
    free(H(h));
}

jlong FN(Apm, OpusDecodeCreat)(JNIEnv *e, jobject o, jint rate)
{
    int err;
    return J(opus_decoder_create(rate, 1, &err));
}

jint FN(Apm, OpusDecodeRun)(JNIEnv *e, jobject o, jlong h, jbyteArray data, jshortArray pcm)
{
    if (!h) return -1;
    int len = data ? (*e)->GetArrayLength(e, data) : 0;
    jbyte *x = len ? (*e)->GetByteArrayElements(e, data, NULL) : NULL;
    jshort *y = (*e)->GetShortArrayElements(e, pcm, NULL);
    int r = opus_decode(H(h), (unsigned char *)x, len, y, (*e)->GetArrayLength(e, pcm), 0);
    if (x) (*e)->ReleaseByteArrayElements(e, data, x, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, pcm, y, 0);
    return r;
}

void FN(Apm, OpusDecodeClose)(JNIEnv *e, jobject o, jlong h)
{
    if (h) opus_decoder_destroy(H(h));
}

/* ---------------- Apm: AMR-NB (8000 Hz, 160 samples) and AMR-WB (16000 Hz, 320 samples) ---------------- */

/* storage-format frame bytes after the one-byte header, by frame type */
static const int nb_size[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
static const int wb_size[16] = {17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 0, 0, 0, 0, 0, 0};

/* Encodes whole frames of pcm into out with enc(); returns the bytes written. */
static int amr_encode(JNIEnv *e, jshortArray pcm, jbyteArray out, int frame, int max_bytes,
                      int (*enc)(void *, int, const short *, unsigned char *), void *st, int mode)
{
    int n = (*e)->GetArrayLength(e, pcm), cap = (*e)->GetArrayLength(e, out), w = 0;
    jshort *x = (*e)->GetShortArrayElements(e, pcm, NULL);
    jbyte *y = (*e)->GetByteArrayElements(e, out, NULL);
    for (int i = 0; i + frame <= n && w + max_bytes <= cap; i += frame)
        w += enc(st, mode, x + i, (unsigned char *)y + w);
    (*e)->ReleaseShortArrayElements(e, pcm, x, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, out, y, 0);
    return w;
}

/* Decodes the frames in the first len bytes of in; res gets {bytes used, samples written}. */
static int amr_decode(JNIEnv *e, jbyteArray in, int len, jshortArray pcm, jintArray res, int frame,
                      const int *size, void (*dec)(void *, const unsigned char *, short *, int), void *st)
{
    int cap = (*e)->GetArrayLength(e, pcm), r = 0, w = 0;
    jbyte *x = (*e)->GetByteArrayElements(e, in, NULL);
    jshort *y = (*e)->GetShortArrayElements(e, pcm, NULL);
    while (r < len && w + frame <= cap) {
        int sz = 1 + size[(x[r] >> 3) & 0x0f];
        if (r + sz > len) break;
        dec(st, (unsigned char *)x + r, y + w, 0);
        r += sz; w += frame;
    }
    (*e)->ReleaseByteArrayElements(e, in, x, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, pcm, y, 0);
    if (res && (*e)->GetArrayLength(e, res) >= 2) {
        jint v[2] = {r, w};
        (*e)->SetIntArrayRegion(e, res, 0, 2, v);
    }
    return w;
}

static int nb_enc(void *s, int m, const short *x, unsigned char *y) { return Encoder_Interface_Encode(s, m, x, y, 0); }
static int wb_enc(void *s, int m, const short *x, unsigned char *y) { return E_IF_encode(s, m, x, y, 0); }

jlong FN(Apm, AMREncodeCreate)(JNIEnv *e, jobject o, jint dtx) { return J(Encoder_Interface_init(dtx)); }

jint FN(Apm, AMREncodeRun)(JNIEnv *e, jobject o, jlong h, jshortArray in, jbyteArray out, jint mode, jint dtx)
{
    return h ? amr_encode(e, in, out, 160, 32, nb_enc, H(h), mode) : -1;
}

void FN(Apm, AMREncodeClose)(JNIEnv *e, jobject o, jlong h) { if (h) Encoder_Interface_exit(H(h)); }

jlong FN(Apm, AMRDecodeCreate)(JNIEnv *e, jobject o) { return J(Decoder_Interface_init()); }

void FN(Apm, AMRDecodeRun)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jshortArray out, jintArray io)
{
    jint len = (*e)->GetArrayLength(e, in);
    if (io && (*e)->GetArrayLength(e, io) > 0) {
        jint n;
        (*e)->GetIntArrayRegion(e, io, 0, 1, &n);
        if (n < len) len = n;
    }
    if (h) amr_decode(e, in, len, out, io, 160, nb_size, Decoder_Interface_Decode, H(h));
}

void FN(Apm, AMRDecodeClose)(JNIEnv *e, jobject o, jlong h) { if (h) Decoder_Interface_exit(H(h)); }

jlong FN(Apm, AmrwbEncoder_1open)(JNIEnv *e, jobject o) { return J(E_IF_init()); }

jint FN(Apm, AmrwbEncoder_1pcm2amr)(JNIEnv *e, jobject o, jlong h, jshortArray in, jbyteArray out, jint mode, jint im)
{
    return h ? amr_encode(e, in, out, 320, 61, wb_enc, H(h), mode) : -1;
}

void FN(Apm, AmrwbEncoder_1close)(JNIEnv *e, jobject o, jlong h) { if (h) E_IF_exit(H(h)); }

jlong FN(Apm, AmrwbDecoder_1open)(JNIEnv *e, jobject o) { return J(D_IF_init()); }

jint FN(Apm, AmrwbDecoder_1amr2pcm)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jshortArray out, jintArray res)
{
    return h ? amr_decode(e, in, (*e)->GetArrayLength(e, in), out, res, 320, wb_size, D_IF_decode, H(h)) : -1;
}

void FN(Apm, AmrwbDecoder_1close)(JNIEnv *e, jobject o, jlong h) { if (h) D_IF_exit(H(h)); }

/* ---------------- Jitter: speexdsp jitter buffer ---------------- */

static jfieldID pf[6]; /* data, len, timestamp, span, sequence, user_data */

static void pk_fields(JNIEnv *e, jobject p)
{
    static const char *n[6] = {"data", "len", "timestamp", "span", "sequence", "user_data"};
    jclass c = (*e)->GetObjectClass(e, p);
    for (int i = 0; i < 6; i++) pf[i] = (*e)->GetFieldID(e, c, n[i], i ? "I" : "[B");
}

/* Copies the Java packet's numbers into pk; the caller sets pk->data. */
static void pk_in(JNIEnv *e, jobject p, JitterBufferPacket *pk)
{
    pk_fields(e, p);
    pk->len = (*e)->GetIntField(e, p, pf[1]);
    pk->timestamp = (*e)->GetIntField(e, p, pf[2]);
    pk->span = (*e)->GetIntField(e, p, pf[3]);
    pk->sequence = (*e)->GetIntField(e, p, pf[4]);
    pk->user_data = (*e)->GetIntField(e, p, pf[5]);
}

static void pk_out(JNIEnv *e, jobject p, const JitterBufferPacket *pk)
{
    (*e)->SetIntField(e, p, pf[1], pk->len);
    (*e)->SetIntField(e, p, pf[2], pk->timestamp);
    (*e)->SetIntField(e, p, pf[3], pk->span);
    (*e)->SetIntField(e, p, pf[4], pk->sequence);
    (*e)->SetIntField(e, p, pf[5], pk->user_data);
}

jlong FN(Jitter, audio_1buffer_1init)(JNIEnv *e, jobject o, jint step) { return J(jitter_buffer_init(step)); }

void FN(Jitter, audio_1buffer_1destroy)(JNIEnv *e, jobject o, jlong h) { if (h) jitter_buffer_destroy(H(h)); }

void FN(Jitter, audio_1buffer_1put)(JNIEnv *e, jobject o, jlong h, jobject p)
{
    if (!h) return;
    JitterBufferPacket pk;
    pk_in(e, p, &pk);
    jbyteArray d = (*e)->GetObjectField(e, p, pf[0]);
    int n = d ? (*e)->GetArrayLength(e, d) : 0;
    if (pk.len > (spx_uint32_t)n) pk.len = n;
    pk.data = d ? (char *)(*e)->GetByteArrayElements(e, d, NULL) : NULL;
    jitter_buffer_put(H(h), &pk);  /* the buffer keeps its own copy */
    if (d) (*e)->ReleaseByteArrayElements(e, d, (jbyte *)pk.data, JNI_ABORT);
}

jint FN(Jitter, audio_1buffer_1get)(JNIEnv *e, jobject o, jlong h, jobject p, jint span, jintArray off)
{
    if (!h) return -1;
    JitterBufferPacket pk;
    spx_int32_t so = 0;
    pk_in(e, p, &pk);
    jbyteArray d = (*e)->GetObjectField(e, p, pf[0]);
    if (d && pk.len > (spx_uint32_t)(*e)->GetArrayLength(e, d)) pk.len = (*e)->GetArrayLength(e, d);
    if (!d) {
        d = (*e)->NewByteArray(e, pk.len);
        (*e)->SetObjectField(e, p, pf[0], d);
    }
    pk.data = malloc(pk.len + 1);
    int r = jitter_buffer_get(H(h), &pk, span, &so);
    if (r == JITTER_BUFFER_OK) (*e)->SetByteArrayRegion(e, d, 0, pk.len, (jbyte *)pk.data);
    else pk.len = 0;
    free(pk.data);
    pk_out(e, p, &pk);
    if (off && (*e)->GetArrayLength(e, off) > 0) (*e)->SetIntArrayRegion(e, off, 0, 1, &so);
    return r;
}

jint FN(Jitter, audio_1buffer_1get_1pointer_1timestamp)(JNIEnv *e, jobject o, jlong h)
{
    return h ? jitter_buffer_get_pointer_timestamp(H(h)) : -1;
}

void FN(Jitter, audio_1buffer_1tick)(JNIEnv *e, jobject o, jlong h) { if (h) jitter_buffer_tick(H(h)); }

jint FN(Jitter, audio_1buffer_1ctl)(JNIEnv *e, jobject o, jlong h, jint req, jintArray ptr)
{
    if (!h) return -1;
    spx_int32_t v = 0;
    if (ptr) (*e)->GetIntArrayRegion(e, ptr, 0, 1, &v);
    int r = jitter_buffer_ctl(H(h), req, &v);
    if (ptr) (*e)->SetIntArrayRegion(e, ptr, 0, 1, &v);
    return r;
}

jint FN(Jitter, audio_1buffer_1update_1delay)(JNIEnv *e, jobject o, jlong h, jobject p, jintArray off)
{
    /* speexdsp uses neither the packet nor the offset here */
    return h ? jitter_buffer_update_delay(H(h), NULL, NULL) : -1;
}
