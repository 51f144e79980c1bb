/*
 * choppalite.c — the native audio core of CHOPPA Lite (JNI library libchoppalite.so).
 *
 * The bank, the slice edges and recorded takes are mono floats at RATE (24000 frames/s). The
 * audio device runs at DEVICE_RATE (48000); the core plays up to VOICES chops into it, mixes in
 * the queued radio feed, and captures the microphone (or the radio) back down at RATE.
 *
 * Threads: JNI calls arrive on Java threads while the device thread runs render(). All state
 * they share sits behind `lock`; JNI entry points do their Java array work outside it and hold
 * it only to read or swap state, so render() never waits long. `control` serialises starting
 * and stopping the stream. The device thread never calls into Java.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "device.h"

#define RATE 24000                    /* core rate: bank, edges and takes */
#define DEVICE_RATE 48000             /* the stream's rate */
#define DOWN (DEVICE_RATE / RATE)     /* device frames averaged into one captured frame */
#define MIN_FRAMES (RATE * 3 / 10)    /* 0.3 s */
#define MAX_FRAMES (RATE * 12)        /* 12 s */
#define BLOCK (DEVICE_RATE / 100)     /* 10 ms device blocks */
#define PADS 16
#define EDGES (PADS + 1)
#define VOICES 8
#define MIN_GAP (RATE / 50)           /* 20 ms: the closest an onset edge may sit to another */
#define HOP (RATE / 200)              /* 5 ms energy frames for onset detection */
#define FINE (RATE / 1000)            /* 1 ms windows for placing an onset exactly */
#define ONSET_DB 6.0                  /* a rise of this much over the previous frames is an onset */
#define FLOOR_DB 40.0                 /* energies this far under the loudest frame count as quiet */
#define RING (DEVICE_RATE * 4)        /* radio queue: 4 s */
#define PEAK_FALL 0.3                 /* seconds for a held peak to fall to 1/e */
#define PITCH_LIMIT 48                /* semitones either way */
#define CHUNK 256                     /* frames rendered at a time inside a callback */

#define JNI(name) Java_app_norrevik_choppa_lite_engine_Native_##name

/* Capture states, as nRecording reports them. */
enum { IDLE = 0, RECORDING = 1, READY = 2 };

/* One sounding chop. */
typedef struct {
    int active;
    int pad;
    long serial;      /* hit order; the lowest is the oldest */
    int start, end;   /* the chop: bank frames [start, end) */
    double pos;       /* read position in bank frames */
    double step;      /* bank frames per device frame */
    int dir;          /* +1 forwards, -1 backwards */
    int loop;         /* 0 once, 1 loop, 2 back and forth */
    int reverse;
} Voice;

/* What nHit and nUpdate take from their arrays for one pad. */
typedef struct {
    int edges[EDGES];
    int pitch, loop, reverse;
} Params;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t control = PTHREAD_MUTEX_INITIALIZER;

/* Shared state, guarded by `lock`. */
static float *bank;
static int bank_len;
static Voice voices[VOICES];
static long serial;
static int running;           /* a stream is open */
static long long ticks;       /* callbacks since the last nStart */
static float gain = 1.0f;
static float out_peak, in_peak;
static int radio_on;
static float ring[RING];
static int ring_head, ring_count;
static int cap_state;
static float *cap;            /* MAX_FRAMES long while recording or ready */
static int cap_len;
static float cap_sum;         /* device frames summed towards the next captured frame */
static int cap_part;          /* how many are in cap_sum */

/* ---- chops and edges ---- */

/* 17 strictly rising edges inside 0..frames. */
static int valid(const int *e, int frames)
{
    if (e[0] < 0 || e[PADS] > frames)
        return 0;
    for (int i = 1; i < EDGES; i++)
        if (e[i] <= e[i - 1])
            return 0;
    return 1;
}

/*
 * Pins an onset found in the HOP frames from `at` to a single frame: the point where the energy
 * of the FINE frames after it most exceeds that of the FINE frames before it, searched within
 * HOP frames either side. `quiet` is the energy floor added to both.
 */
static int place(const float *x, int n, int at, double quiet)
{
    int lo = at - HOP > FINE ? at - HOP : FINE;
    int hi = at + HOP < n - FINE ? at + HOP : n - FINE;
    if (lo > hi)
        return at;
    double before = 0, after = 0;
    for (int i = 0; i < FINE; i++) {
        before += (double)x[lo - FINE + i] * x[lo - FINE + i];
        after += (double)x[lo + i] * x[lo + i];
    }
    int best = lo;
    double best_rise = -INFINITY;
    for (int p = lo; p <= hi; p++) {
        double rise = log10((after / FINE + quiet) / (before / FINE + quiet));
        if (rise > best_rise) {
            best_rise = rise;
            best = p;
        }
        if (p < hi) {
            /* Slide both windows one frame on. */
            before += (double)x[p] * x[p] - (double)x[p - FINE] * x[p - FINE];
            after += (double)x[p + FINE] * x[p + FINE] - (double)x[p] * x[p];
        }
    }
    return best;
}

typedef struct {
    int at;
    double strength;
} Onset;

/* Strongest first; equal strengths keep time order. */
static int by_strength(const void *a, const void *b)
{
    const Onset *x = a, *y = b;
    if (x->strength != y->strength)
        return x->strength < y->strength ? 1 : -1;
    return (x->at > y->at) - (x->at < y->at);
}

static int by_value(const void *a, const void *b)
{
    int x = *(const int *)a, y = *(const int *)b;
    return (x > y) - (x < y);
}

/*
 * Cuts x[0, n) (n >= PADS) into 16 chops: inner edges at the strongest onsets at least MIN_GAP
 * apart (and from both ends; n / PADS apart when n < PADS * MIN_GAP); when there are too few, the
 * longest chop is halved until there are 16. Writes 17 edges relative to x. Returns 0, or -1 when
 * out of memory.
 */
static int chop(const float *x, int n, int *edges)
{
    int hops = (n + HOP - 1) / HOP;
    double *db = malloc((size_t)hops * sizeof(double));
    double *rise = malloc((size_t)hops * sizeof(double));
    Onset *onsets = malloc((size_t)hops * sizeof(Onset));
    if (!db || !rise || !onsets) {
        free(db);
        free(rise);
        free(onsets);
        return -1;
    }
    /* Mean square per hop. The floor sits FLOOR_DB under the loudest hop, so rises out of
     * near-silence don't count as onsets. */
    double loudest = 0;
    for (int h = 0; h < hops; h++) {
        int a = h * HOP, b = a + HOP < n ? a + HOP : n;
        double sum = 0;
        for (int i = a; i < b; i++)
            sum += (double)x[i] * x[i];
        db[h] = sum / (b - a);
        if (db[h] > loudest)
            loudest = db[h];
    }
    double quiet = loudest * pow(10.0, -FLOOR_DB / 10.0) + 1e-12;
    for (int h = 0; h < hops; h++)
        db[h] = 10.0 * log10(db[h] + quiet);
    /* Onset strength: the rise in dB over the louder of the two hops before. */
    for (int h = 0; h < hops; h++) {
        double prev = h > 0 ? db[h - 1] : db[h];
        if (h > 1 && db[h - 2] > prev)
            prev = db[h - 2];
        rise[h] = db[h] > prev ? db[h] - prev : 0;
    }
    /* Candidates: local peaks of the strength that reach ONSET_DB, placed to the frame. */
    int count = 0;
    for (int h = 1; h < hops; h++) {
        if (rise[h] >= ONSET_DB && rise[h] >= rise[h - 1] && (h + 1 == hops || rise[h] > rise[h + 1])) {
            onsets[count].at = place(x, n, h * HOP, quiet);
            onsets[count].strength = rise[h];
            count++;
        }
    }
    /* The ends first, then the strongest onsets that keep the gap from every edge taken. */
    qsort(onsets, (size_t)count, sizeof(Onset), by_strength);
    int gap = n < PADS * MIN_GAP ? n / PADS : MIN_GAP;
    int have = 0;
    edges[have++] = 0;
    edges[have++] = n;
    for (int i = 0; i < count && have < EDGES; i++) {
        int clear = 1;
        for (int k = 0; k < have && clear; k++)
            clear = abs(onsets[i].at - edges[k]) >= gap;
        if (clear)
            edges[have++] = onsets[i].at;
    }
    qsort(edges, (size_t)have, sizeof(int), by_value);
    /* Too few onsets: halve the longest chop (the first of equals) until there are 16. */
    while (have < EDGES) {
        int longest = 0;
        for (int i = 1; i + 1 < have; i++)
            if (edges[i + 1] - edges[i] > edges[longest + 1] - edges[longest])
                longest = i;
        memmove(edges + longest + 2, edges + longest + 1, (size_t)(have - longest - 1) * sizeof(int));
        edges[longest + 1] = edges[longest] + (edges[longest + 2] - edges[longest]) / 2;
        have++;
    }
    free(db);
    free(rise);
    free(onsets);
    return 0;
}

/* ---- voices ---- */

static double step_for(int semitones)
{
    if (semitones > PITCH_LIMIT)
        semitones = PITCH_LIMIT;
    if (semitones < -PITCH_LIMIT)
        semitones = -PITCH_LIMIT;
    return (double)RATE / DEVICE_RATE * pow(2.0, semitones / 12.0);
}

/* The sounding voice of a pad, or NULL. */
static Voice *voice_of(int pad)
{
    for (int i = 0; i < VOICES; i++)
        if (voices[i].active && voices[i].pad == pad)
            return &voices[i];
    return NULL;
}

/* Starts v on pad from the chop's first frame (its last when reversed). */
static void voice_start(Voice *v, int pad, const Params *p)
{
    v->active = 1;
    v->pad = pad;
    v->serial = ++serial;
    v->start = p->edges[pad];
    v->end = p->edges[pad + 1];
    v->step = step_for(p->pitch);
    v->loop = p->loop;
    v->reverse = p->reverse;
    v->dir = p->reverse ? -1 : 1;
    v->pos = p->reverse ? v->end - 1 : v->start;
}

/* Applies new settings to a sounding voice, keeping its place inside the new chop. */
static void voice_update(Voice *v, const Params *p)
{
    v->start = p->edges[v->pad];
    v->end = p->edges[v->pad + 1];
    v->step = step_for(p->pitch);
    if (p->loop == 2) {
        if (p->reverse != v->reverse)
            v->dir = -v->dir; /* back and forth keeps going, the other way round */
    } else {
        v->dir = p->reverse ? -1 : 1;
    }
    v->loop = p->loop;
    v->reverse = p->reverse;
    if (v->pos < v->start)
        v->pos = v->start;
    if (v->pos > v->end - 1)
        v->pos = v->end - 1;
}

/* Adds `frames` frames of v to mix; the voice ends when a one-shot runs off its chop. */
static void voice_render(Voice *v, float *mix, int frames)
{
    double len = v->end - v->start, last = v->end - 1;
    for (int j = 0; j < frames && v->active; j++) {
        /* Linear interpolation between the two frames around pos, both inside the chop. */
        int i = (int)v->pos;
        double frac = v->pos - i;
        float a = bank[i], b = i + 1 < v->end ? bank[i + 1] : a;
        mix[j] += (float)(a + (b - a) * frac);
        v->pos += v->step * v->dir;
        if (v->loop == 0) {
            if (v->pos >= v->end || v->pos < v->start)
                v->active = 0;
        } else if (v->loop == 1) {
            if (v->pos >= v->end)
                v->pos = v->start + fmod(v->pos - v->start, len);
            else if (v->pos < v->start)
                v->pos = v->end - fmod(v->start - v->pos, len);
            if (v->pos >= v->end)
                v->pos = v->start; /* an exact wrap, or rounding at the end */
        } else if (last <= v->start) {
            v->pos = v->start; /* a one-frame chop has nowhere to go */
        } else {
            /* Back and forth between the first and last frame, turning at each. */
            while (v->pos > last || v->pos < v->start) {
                if (v->pos > last) {
                    v->pos = 2 * last - v->pos;
                    v->dir = -1;
                } else {
                    v->pos = 2.0 * v->start - v->pos;
                    v->dir = 1;
                }
            }
        }
    }
}

static void silence(void)
{
    for (int i = 0; i < VOICES; i++)
        voices[i].active = 0;
}

/* ---- the device callback ---- */

static float fall(float peak, int frames)
{
    return peak * (float)exp(-frames / (PEAK_FALL * DEVICE_RATE));
}

static void render(const float *in, float *out, int frames, void *user)
{
    (void)user;
    float mix[CHUNK], radio[CHUNK];
    pthread_mutex_lock(&lock);
    ticks++;
    out_peak = fall(out_peak, frames);
    in_peak = fall(in_peak, frames);
    for (int done = 0; done < frames; done += CHUNK) {
        int n = frames - done < CHUNK ? frames - done : CHUNK;
        /* The radio: queued frames while it is on, silence where the queue runs dry. */
        for (int j = 0; j < n; j++) {
            radio[j] = 0.0f;
            if (radio_on && ring_count > 0) {
                radio[j] = ring[ring_head];
                ring_head = (ring_head + 1) % RING;
                ring_count--;
            }
        }
        memcpy(mix, radio, (size_t)n * sizeof(float));
        for (int i = 0; i < VOICES; i++)
            if (voices[i].active)
                voice_render(&voices[i], mix, n);
        for (int j = 0; j < n; j++) {
            float v = mix[j] * gain;
            v = v > 1.0f ? 1.0f : v < -1.0f ? -1.0f : v; /* the device clips */
            out[done + j] = v;
            if (fabsf(v) > out_peak)
                out_peak = fabsf(v);
        }
        /* The capture source: the microphone when the stream has one, else the radio. */
        const float *src = in ? in + done : radio;
        for (int j = 0; j < n; j++) {
            if (fabsf(src[j]) > in_peak)
                in_peak = fabsf(src[j]);
            if (cap_state != RECORDING)
                continue;
            cap_sum += src[j];
            if (++cap_part == DOWN) {
                cap[cap_len++] = cap_sum / DOWN;
                cap_sum = 0;
                cap_part = 0;
                if (cap_len == MAX_FRAMES)
                    cap_state = READY;
            }
        }
    }
    pthread_mutex_unlock(&lock);
}

/* ---- stream control ---- */

/* Closes a running stream. Called with `control` held. */
static void stop_stream(void)
{
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    silence();
    if (cap_state == RECORDING)
        cap_state = READY; /* what was captured so far becomes the take */
    out_peak = in_peak = 0;
    pthread_mutex_unlock(&lock);
    if (was)
        dev_close();
}

/* Hands a take back to free outside the lock: the capture is dropped, state IDLE. */
static float *drop_capture(void)
{
    float *old = cap;
    cap = NULL;
    cap_len = 0;
    cap_state = IDLE;
    return old;
}

/* ---- JNI ---- */

/* Reads nHit/nUpdate arguments for one pad. Returns 0 when they are missing or malformed. */
static int read_params(JNIEnv *env, int pad, jintArray slices, jintArray pitch, jintArray loop,
                       jbooleanArray reverse, Params *p)
{
    if (pad < 0 || pad >= PADS || !slices || !pitch || !loop || !reverse ||
        (*env)->GetArrayLength(env, slices) != EDGES || (*env)->GetArrayLength(env, pitch) != PADS ||
        (*env)->GetArrayLength(env, loop) != PADS || (*env)->GetArrayLength(env, reverse) != PADS)
        return 0;
    jint e[EDGES], semitones, mode;
    jboolean back;
    (*env)->GetIntArrayRegion(env, slices, 0, EDGES, e);
    (*env)->GetIntArrayRegion(env, pitch, pad, 1, &semitones);
    (*env)->GetIntArrayRegion(env, loop, pad, 1, &mode);
    (*env)->GetBooleanArrayRegion(env, reverse, pad, 1, &back);
    for (int i = 0; i < EDGES; i++)
        p->edges[i] = e[i];
    p->pitch = semitones;
    p->loop = mode < 0 ? 0 : mode > 2 ? 2 : mode;
    p->reverse = back != JNI_FALSE;
    return 1;
}

JNIEXPORT jint JNICALL JNI(nCoreRate)(JNIEnv *env, jobject thiz) { return RATE; }

JNIEXPORT jint JNICALL JNI(nMinFrames)(JNIEnv *env, jobject thiz) { return MIN_FRAMES; }

JNIEXPORT jint JNICALL JNI(nMaxFrames)(JNIEnv *env, jobject thiz) { return MAX_FRAMES; }

JNIEXPORT jint JNICALL JNI(nRate)(JNIEnv *env, jobject thiz) { return DEVICE_RATE; }

JNIEXPORT jboolean JNICALL JNI(nValid)(JNIEnv *env, jobject thiz, jintArray slices, jint frames)
{
    if (!slices || (*env)->GetArrayLength(env, slices) != EDGES)
        return JNI_FALSE;
    jint e[EDGES];
    int edges[EDGES];
    (*env)->GetIntArrayRegion(env, slices, 0, EDGES, e);
    for (int i = 0; i < EDGES; i++)
        edges[i] = e[i];
    return valid(edges, frames) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jintArray JNICALL JNI(nChop)(JNIEnv *env, jobject thiz, jfloatArray pcm, jint from, jint to)
{
    if (!pcm || from < 0 || from >= to || to > (*env)->GetArrayLength(env, pcm) || to - from < PADS)
        return NULL;
    int n = to - from;
    float *x = malloc((size_t)n * sizeof(float));
    if (!x)
        return NULL;
    (*env)->GetFloatArrayRegion(env, pcm, from, n, x);
    int edges[EDGES];
    int failed = chop(x, n, edges);
    free(x);
    if (failed)
        return NULL;
    jint e[EDGES];
    for (int i = 0; i < EDGES; i++)
        e[i] = edges[i] + from;
    jintArray result = (*env)->NewIntArray(env, EDGES);
    if (result)
        (*env)->SetIntArrayRegion(env, result, 0, EDGES, e);
    return result;
}

JNIEXPORT jboolean JNICALL JNI(nSource)(JNIEnv *env, jobject thiz, jfloatArray pcm)
{
    if (!pcm)
        return JNI_FALSE;
    int n = (*env)->GetArrayLength(env, pcm);
    if (n < MIN_FRAMES || n > MAX_FRAMES)
        return JNI_FALSE;
    float *fresh = malloc((size_t)n * sizeof(float));
    if (!fresh)
        return JNI_FALSE;
    (*env)->GetFloatArrayRegion(env, pcm, 0, n, fresh);
    for (int i = 0; i < n; i++) {
        if (!isfinite(fresh[i]) || fresh[i] < -1.0f || fresh[i] > 1.0f) {
            free(fresh);
            return JNI_FALSE;
        }
    }
    pthread_mutex_lock(&lock);
    float *old = bank;
    bank = fresh;
    bank_len = n;
    silence();
    pthread_mutex_unlock(&lock);
    free(old);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL JNI(nStart)(JNIEnv *env, jobject thiz, jboolean withInput)
{
    pthread_mutex_lock(&control);
    stop_stream();
    pthread_mutex_lock(&lock);
    ticks = 0;
    cap_sum = 0;
    cap_part = 0;
    pthread_mutex_unlock(&lock);
    int ok = dev_open(DEVICE_RATE, withInput != JNI_FALSE, BLOCK, render, NULL) == 0;
    pthread_mutex_lock(&lock);
    running = ok;
    pthread_mutex_unlock(&lock);
    pthread_mutex_unlock(&control);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL JNI(nStop)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&control);
    stop_stream();
    pthread_mutex_unlock(&control);
}

JNIEXPORT jlong JNICALL JNI(nTicks)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    long long t = ticks;
    pthread_mutex_unlock(&lock);
    return (jlong)t;
}

JNIEXPORT jint JNICALL JNI(nInputError)(JNIEnv *env, jobject thiz) { return dev_input_error(); }

JNIEXPORT jint JNICALL JNI(nOutputError)(JNIEnv *env, jobject thiz) { return dev_output_error(); }

JNIEXPORT jboolean JNICALL JNI(nHit)(JNIEnv *env, jobject thiz, jint pad, jintArray slices, jintArray pitch,
                                     jintArray loop, jbooleanArray reverse)
{
    Params p;
    if (!read_params(env, pad, slices, pitch, loop, reverse, &p))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    int ok = bank && valid(p.edges, bank_len);
    if (ok) {
        Voice *v = voice_of(pad);
        if (v && v->loop > 0) {
            v->active = 0; /* a hit stops a looping pad */
        } else {
            if (!v) {
                /* A free voice, else the oldest one. */
                v = &voices[0];
                for (int i = 1; i < VOICES; i++) {
                    if (!v->active)
                        break;
                    if (!voices[i].active || voices[i].serial < v->serial)
                        v = &voices[i];
                }
            }
            voice_start(v, pad, &p);
        }
    }
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nUpdate)(JNIEnv *env, jobject thiz, jint pad, jintArray slices, jintArray pitch,
                                        jintArray loop, jbooleanArray reverse)
{
    Params p;
    if (!read_params(env, pad, slices, pitch, loop, reverse, &p))
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    Voice *v = voice_of(pad);
    int ok = v && valid(p.edges, bank_len);
    if (ok)
        voice_update(v, &p);
    pthread_mutex_unlock(&lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nRetune)(JNIEnv *env, jobject thiz, jint pad, jint pitch)
{
    pthread_mutex_lock(&lock);
    Voice *v = pad >= 0 && pad < PADS ? voice_of(pad) : NULL;
    if (v)
        v->step = step_for(pitch);
    pthread_mutex_unlock(&lock);
    return v ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL JNI(nStopAll)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    silence();
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL JNI(nHead)(JNIEnv *env, jobject thiz, jint pad)
{
    pthread_mutex_lock(&lock);
    Voice *v = pad >= 0 && pad < PADS ? voice_of(pad) : NULL;
    float head = v ? (float)(v->pos / bank_len) : -1.0f;
    pthread_mutex_unlock(&lock);
    return head;
}

JNIEXPORT jboolean JNICALL JNI(nVolume)(JNIEnv *env, jobject thiz, jint percent)
{
    if (percent < 0 || percent > 100)
        return JNI_FALSE;
    pthread_mutex_lock(&lock);
    gain = percent / 100.0f;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jfloat JNICALL JNI(nPeak)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float p = out_peak;
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT jfloat JNICALL JNI(nInputPeak)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float p = in_peak;
    pthread_mutex_unlock(&lock);
    return p;
}

JNIEXPORT jboolean JNICALL JNI(nRecord)(JNIEnv *env, jobject thiz, jboolean on)
{
    if (!on) {
        pthread_mutex_lock(&lock);
        int was = cap_state == RECORDING;
        if (was)
            cap_state = READY;
        pthread_mutex_unlock(&lock);
        return was ? JNI_TRUE : JNI_FALSE;
    }
    float *fresh = malloc((size_t)MAX_FRAMES * sizeof(float));
    if (!fresh)
        return JNI_FALSE;
    float *old = fresh;
    pthread_mutex_lock(&lock);
    int ok = running && cap_state != RECORDING;
    if (ok) {
        old = drop_capture(); /* a take still waiting is replaced */
        cap = fresh;
        cap_sum = 0;
        cap_part = 0;
        cap_state = RECORDING;
    }
    pthread_mutex_unlock(&lock);
    free(old);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL JNI(nRecording)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int s = cap_state;
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT jint JNICALL JNI(nRecorded)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    int n = cap_len;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jfloatArray JNICALL JNI(nTake)(JNIEnv *env, jobject thiz)
{
    /* Copied out under the lock, handed to Java after it, so no JNI call runs under the lock. */
    float *copy = NULL;
    int n = 0, ready;
    pthread_mutex_lock(&lock);
    ready = cap_state == READY;
    if (ready) {
        n = cap_len;
        copy = malloc(n > 0 ? (size_t)n * sizeof(float) : 1);
        if (copy)
            memcpy(copy, cap, (size_t)n * sizeof(float));
    }
    pthread_mutex_unlock(&lock);
    if (!copy)
        return NULL;
    jfloatArray take = (*env)->NewFloatArray(env, n);
    if (take)
        (*env)->SetFloatArrayRegion(env, take, 0, n, copy);
    free(copy);
    return take;
}

JNIEXPORT void JNICALL JNI(nTakeClear)(JNIEnv *env, jobject thiz)
{
    float *old = NULL;
    pthread_mutex_lock(&lock);
    if (cap_state == READY)
        old = drop_capture();
    pthread_mutex_unlock(&lock);
    free(old);
}

JNIEXPORT jboolean JNICALL JNI(nCancel)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    float *old = drop_capture();
    pthread_mutex_unlock(&lock);
    free(old);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(nRadio)(JNIEnv *env, jobject thiz, jboolean on)
{
    pthread_mutex_lock(&lock);
    radio_on = on != JNI_FALSE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nFeed)(JNIEnv *env, jobject thiz, jfloatArray mono, jint frames)
{
    if (!mono)
        return;
    int n = (*env)->GetArrayLength(env, mono);
    if (frames < n)
        n = frames;
    float part[CHUNK];
    for (int done = 0; done < n; done += CHUNK) {
        int k = n - done < CHUNK ? n - done : CHUNK;
        (*env)->GetFloatArrayRegion(env, mono, done, k, part);
        pthread_mutex_lock(&lock);
        for (int j = 0; j < k; j++) {
            if (ring_count == RING) {
                /* Full: the oldest frame goes, so the radio stays current. */
                ring_head = (ring_head + 1) % RING;
                ring_count--;
            }
            ring[(ring_head + ring_count) % RING] = isfinite(part[j]) ? part[j] : 0.0f;
            ring_count++;
        }
        pthread_mutex_unlock(&lock);
    }
}

JNIEXPORT void JNICALL JNI(nDrain)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    ring_head = 0;
    ring_count = 0;
    pthread_mutex_unlock(&lock);
}
