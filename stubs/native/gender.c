/*
 * Stand-in for the native gender-recognition library "gender" (com.quadatra.speech.jni.SpeechRecognition).
 * No served package recognises gender, so this is plain C: an energy VAD, the median autocorrelation
 * pitch of the voiced audio against the threshold (Hz) read from the model file (below it: male 1,
 * else female 2; -1 with too little voice), 16-bit PCM WAV header read/write and linear resampling.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(n) JNICALL Java_com_quadatra_speech_jni_SpeechRecognition_##n
#define VAD_RMS 500.0     /* about -36 dBFS */

typedef struct { int rate, frames; float thr; } gr_t;
typedef struct { double step, pos; short prev; } rs_t;

static float last_thr;   /* threshold of the last model read, for gender_recognition_file */

static double rms(const short *x, int n)
{
    double s = 0;
    for (int i = 0; i < n; i++) s += (double)x[i] * x[i];
    return n ? sqrt(s / n) : 0;
}

/* Pitch of one window in Hz, or 0 when it is not periodic enough. */
static double pitch(const short *x, int w, int rate)
{
    int lo = rate / 400, hi = rate / 60, best = 0;
    double r[hi + 2], max = 0;
    for (int l = lo - 1; l <= hi + 1; l++) {
        double xy = 0, xx = 0, yy = 0;
        for (int k = 0; k + l < w; k++) {
            xy += (double)x[k] * x[k + l]; xx += (double)x[k] * x[k]; yy += (double)x[k + l] * x[k + l];
        }
        r[l] = xy / sqrt(xx * yy + 1e-9);
        if (l >= lo && l <= hi && r[l] > max) { max = r[l]; best = l; }
    }
    if (max < 0.6) return 0;
    for (int l = lo; l < best; l++)  /* the shortest strong peak, not a multiple of the period */
        if (r[l] >= 0.85 * max && r[l] >= r[l - 1] && r[l] >= r[l + 1]) { best = l; break; }
    return (double)rate / best;
}

static int cmp(const void *a, const void *b)
{
    double d = *(const double *)a - *(const double *)b;
    return (d > 0) - (d < 0);
}

/* 1 male, 2 female, -1 when under a quarter of the 40 ms windows (or under 3) hold voiced pitch. */
static int gender(const short *x, int n, int rate, float thr)
{
    int w = rate / 25, cnt = 0, wins = n / w;
    if (thr <= 0 || wins <= 0) return -1;
    double *f = malloc(wins * sizeof(double));
    for (int i = 0; i < wins; i++) {
        const short *p = x + i * w;
        double f0 = rms(p, w) >= VAD_RMS ? pitch(p, w, rate) : 0;
        if (f0 > 0) f[cnt++] = f0;
    }
    int g = -1;
    if (cnt >= 3 && cnt * 4 >= wins) {
        qsort(f, cnt, sizeof(double), cmp);
        g = f[cnt / 2] < thr ? 1 : 2;
    }
    free(f);
    return g;
}

/* The model is a text file whose first line not starting with '#' holds the pitch threshold in Hz. */
static float read_model(const char *path)
{
    char line[256];
    float thr = 0;
    FILE *f = fopen(path, "r");
    if (!f) return 0;
    while (fgets(line, sizeof line, f))
        if (line[0] != '#' && sscanf(line, "%f", &thr) == 1) break;
    fclose(f);
    return thr;
}

jlong FN(gender_1recognition_1init)(JNIEnv *e, jobject o, jint rate, jint frames, jstring model)
{
    const char *p = (*e)->GetStringUTFChars(e, model, NULL);
    float thr = read_model(p);
    (*e)->ReleaseStringUTFChars(e, model, p);
    if (thr <= 0) return -1;
    gr_t *g = malloc(sizeof(gr_t));
    g->rate = rate; g->frames = frames; g->thr = last_thr = thr;
    return (jlong)(intptr_t)g;
}

jint FN(gender_1recognition_1frame_1vad)(JNIEnv *e, jobject o, jlong h, jshortArray in, jshortArray out)
{
    if (h <= 0) return 0;
    int n = (*e)->GetArrayLength(e, in), m = (*e)->GetArrayLength(e, out);
    jshort *x = (*e)->GetShortArrayElements(e, in, NULL);
    (*e)->SetShortArrayRegion(e, out, 0, n < m ? n : m, x);
    int v = rms(x, n) >= VAD_RMS;
    (*e)->ReleaseShortArrayElements(e, in, x, JNI_ABORT);
    return v;
}

jint FN(gender_1recognition_1stream)(JNIEnv *e, jobject o, jlong h, jshortArray in, jint n)
{
    if (h <= 0) return -1;
    gr_t *g = (gr_t *)(intptr_t)h;
    if (n > (*e)->GetArrayLength(e, in)) n = (*e)->GetArrayLength(e, in);
    jshort *x = (*e)->GetShortArrayElements(e, in, NULL);
    int r = gender(x, n, g->rate, g->thr);
    (*e)->ReleaseShortArrayElements(e, in, x, JNI_ABORT);
    return r;
}

jint FN(gender_1recognition_1close)(JNIEnv *e, jobject o, jlong h)
{
    if (h <= 0) return -1;
    free((void *)(intptr_t)h);
    return 0;
}

/* Reads a 16-bit PCM WAV: fmt[] = {rate, channels, bits, data bytes}; returns the data offset or -1. */
static long wav_header(FILE *f, int fmt[4])
{
    unsigned char b[16];
    uint32_t len;
    if (fread(b, 1, 12, f) != 12 || memcmp(b, "RIFF", 4) || memcmp(b + 8, "WAVE", 4)) return -1;
    fmt[0] = 0;
    while (fread(b, 1, 8, f) == 8) {
        len = b[4] | b[5] << 8 | b[6] << 16 | (uint32_t)b[7] << 24;
        if (!memcmp(b, "fmt ", 4) && len >= 16) {
            if (fread(b, 1, 16, f) != 16) return -1;
            fmt[1] = b[2] | b[3] << 8;
            fmt[0] = b[4] | b[5] << 8 | b[6] << 16 | b[7] << 24;
            fmt[2] = b[14] | b[15] << 8;
            len -= 16;
        } else if (!memcmp(b, "data", 4) && fmt[0]) {
            fmt[3] = len;
            return ftell(f);
        }
        fseek(f, len + (len & 1), SEEK_CUR);
    }
    return -1;
}

jint FN(gender_1recognition_1file)(JNIEnv *e, jobject o, jstring name)
{
    const char *p = (*e)->GetStringUTFChars(e, name, NULL);
    FILE *f = fopen(p, "rb");
    (*e)->ReleaseStringUTFChars(e, name, p);
    if (!f) return -1;
    int fmt[4], r = -1;
    if (wav_header(f, fmt) >= 0 && fmt[2] == 16 && fmt[1] > 0) {
        int n = fmt[3] / 2 / fmt[1];
        short *x = malloc((size_t)fmt[3] + 2), *m = malloc(n * sizeof(short) + 2);
        n = fread(x, 2 * fmt[1], n, f);
        for (int i = 0; i < n; i++) {  /* mono: the mean of the channels */
            int s = 0;
            for (int c = 0; c < fmt[1]; c++) s += x[i * fmt[1] + c];
            m[i] = s / fmt[1];
        }
        r = gender(m, n, fmt[0], last_thr);
        free(x); free(m);
    }
    fclose(f);
    return r;
}

/* Appends num samples of in to out at position count; returns the new count. */
jint FN(gender_1recognition_1wave_1write)(JNIEnv *e, jobject o, jshortArray in, jint num, jshortArray out, jint count)
{
    int cap = (*e)->GetArrayLength(e, out) - count;
    if (num > (*e)->GetArrayLength(e, in)) num = (*e)->GetArrayLength(e, in);
    if (num > cap) num = cap;
    if (num <= 0) return count;
    jshort *x = (*e)->GetShortArrayElements(e, in, NULL);
    (*e)->SetShortArrayRegion(e, out, count, num, x);
    (*e)->ReleaseShortArrayElements(e, in, x, JNI_ABORT);
    return count + num;
}

static void le(unsigned char *p, uint32_t v, int n)
{
    for (int i = 0; i < n; i++) p[i] = v >> (8 * i);
}

/* Writes a 44-byte 16-bit PCM header (data of the given size) over the start of the file. */
jint FN(gender_1wave_1writeheader)(JNIEnv *e, jobject o, jstring name, jint rate, jint ch, jint size)
{
    unsigned char h[44];
    memcpy(h, "RIFF", 4); le(h + 4, 36 + size, 4); memcpy(h + 8, "WAVEfmt ", 8);
    le(h + 16, 16, 4); le(h + 20, 1, 2); le(h + 22, ch, 2); le(h + 24, rate, 4);
    le(h + 28, rate * ch * 2, 4); le(h + 32, ch * 2, 2); le(h + 34, 16, 2);
    memcpy(h + 36, "data", 4); le(h + 40, size, 4);
    const char *p = (*e)->GetStringUTFChars(e, name, NULL);
    FILE *f = fopen(p, "r+b");
    if (!f) f = fopen(p, "wb");
    (*e)->ReleaseStringUTFChars(e, name, p);
    if (!f) return -1;
    int r = fwrite(h, 1, 44, f) == 44 ? 0 : -1;
    fclose(f);
    return r;
}

/* pFormat gets {rate, channels, bits, data bytes} (as many as it holds); returns 0, or -1 if not a WAV. */
jint FN(gender_1wave_1readheader)(JNIEnv *e, jobject o, jstring name, jintArray out)
{
    const char *p = (*e)->GetStringUTFChars(e, name, NULL);
    FILE *f = fopen(p, "rb");
    (*e)->ReleaseStringUTFChars(e, name, p);
    if (!f) return -1;
    int fmt[4];
    long r = wav_header(f, fmt);
    fclose(f);
    if (r < 0) return -1;
    int n = (*e)->GetArrayLength(e, out);
    (*e)->SetIntArrayRegion(e, out, 0, n < 4 ? n : 4, fmt);
    return 0;
}

jlong FN(gender_1resample_1init)(JNIEnv *e, jobject o, jint in_rate, jint out_rate)
{
    rs_t *s = calloc(1, sizeof(rs_t));
    s->step = (double)in_rate / out_rate;
    return (jlong)(intptr_t)s;
}

/* Linear interpolation, carrying the last sample and the phase into the next call. */
jint FN(gender_1resample_1do)(JNIEnv *e, jobject o, jlong h, jshortArray in, jint n, jshortArray out)
{
    rs_t *s = (rs_t *)(intptr_t)h;
    int cap = (*e)->GetArrayLength(e, out), w = 0;
    if (n > (*e)->GetArrayLength(e, in)) n = (*e)->GetArrayLength(e, in);
    if (n <= 0) return 0;
    jshort *x = (*e)->GetShortArrayElements(e, in, NULL), *y = (*e)->GetShortArrayElements(e, out, NULL);
    while (w < cap) {
        int i = (int)floor(s->pos);
        if (i + 1 >= n) break;
        double a = i < 0 ? s->prev : x[i];
        y[w++] = (jshort)lrint(a + (x[i + 1] - a) * (s->pos - i));
        s->pos += s->step;
    }
    s->prev = x[n - 1];
    s->pos -= n;
    (*e)->ReleaseShortArrayElements(e, in, x, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, out, y, 0);
    return w;
}

void FN(gender_1resample_1close)(JNIEnv *e, jobject o, jlong h)
{
    free((void *)(intptr_t)h);
}
