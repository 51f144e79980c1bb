/*
 * STAND-IN for the phone's audio device. The phone's real audio input/output is not available
 * here, so this file implements device.h with files and a thread:
 *
 *  - Microphone: the WAV file named by the environment variable CHOPPA_MIC, read when a stream
 *    opens with input. 16-bit or 24-bit PCM or 32-bit float, any channel count (averaged to
 *    mono), any sample rate (linearly resampled to the stream rate). It plays from the moment the
 *    stream opens; silence when CHOPPA_MIC is unset and after the file's end. A file that is set
 *    but cannot be read or parsed sets the input error flag (the stream still runs, silent).
 *  - Speaker: when CHOPPA_SPEAKER names a file, every block played is appended to it as 16-bit
 *    mono WAV at the stream rate. An absent or empty file is created with a header; an existing
 *    one must already be 16-bit mono at that rate with its data chunk last, else the stream does
 *    not open. The RIFF and data sizes are rewritten after every block, so the file is a valid
 *    WAV at all times. A failed write sets the output error flag and stops further writes.
 *  - Timing: the callback runs on the device's own pthread, block by block, each block paced to
 *    real time with clock_nanosleep on CLOCK_MONOTONIC absolute deadlines.
 */
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include "device.h"

/* A stream that falls further behind than this skips ahead instead of bursting to catch up. */
#define LATE_NS 100000000LL

/* Guards open_now, stopping and the error flags, which JNI threads read. */
static pthread_mutex_t dev_lock = PTHREAD_MUTEX_INITIALIZER;
static int open_now;
static int stopping;
static int input_error;
static int output_error;

/* Owned by the stream: set up in dev_open, used by the thread, released in dev_close. */
static pthread_t thread;
static dev_callback callback;
static void *callback_user;
static int stream_rate;
static int stream_block;
static int stream_input;
static float *in_buf;
static float *out_buf;
static float *mic;          /* the microphone file at the stream rate, mono */
static long mic_len;
static long mic_pos;
static FILE *speaker;       /* NULL when CHOPPA_SPEAKER is unset or after a failed write */
static long speaker_data;   /* file offset of the speaker's first sample */
static uint32_t speaker_bytes;
static unsigned char *speaker_buf;

static void set_flag(int *flag)
{
    pthread_mutex_lock(&dev_lock);
    *flag = 1;
    pthread_mutex_unlock(&dev_lock);
}

static int get_flag(const int *flag)
{
    pthread_mutex_lock(&dev_lock);
    int value = *flag;
    pthread_mutex_unlock(&dev_lock);
    return value;
}

static uint32_t le16(const unsigned char *p) { return (uint32_t)p[0] | (uint32_t)p[1] << 8; }

static uint32_t le32(const unsigned char *p)
{
    return (uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24;
}

static void put16(unsigned char *p, uint32_t v) { p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; }

static void put32(unsigned char *p, uint32_t v)
{
    put16(p, v & 0xffff);
    put16(p + 2, v >> 16);
}

/* What the RIFF walk found: the fmt fields and where the data chunk lies. */
typedef struct {
    int format;        /* 1 PCM, 3 IEEE float (WAVE_FORMAT_EXTENSIBLE resolved to its subformat) */
    int channels;
    long rate;
    int bits;
    long data_pos;     /* offset of the first data byte, -1 when there is no data chunk */
    long data_size;    /* as declared in the chunk header */
    long file_size;
} WavInfo;

/* Walks the RIFF chunks of f. Returns 0 when both fmt and data were found. */
static int wav_walk(FILE *f, WavInfo *w)
{
    unsigned char head[12];
    int have_fmt = 0;
    w->data_pos = -1;
    if (fseek(f, 0, SEEK_END) != 0 || (w->file_size = ftell(f)) < 0 || fseek(f, 0, SEEK_SET) != 0)
        return -1;
    if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) != 0 || memcmp(head + 8, "WAVE", 4) != 0)
        return -1;
    long pos = 12;
    while (pos + 8 <= w->file_size) {
        unsigned char chunk[8];
        if (fseek(f, pos, SEEK_SET) != 0 || fread(chunk, 1, 8, f) != 8)
            return -1;
        long size = (long)le32(chunk + 4);
        long body = pos + 8;
        if (memcmp(chunk, "fmt ", 4) == 0) {
            unsigned char fmt[40];
            size_t want = size < 40 ? (size_t)size : 40;
            if (size < 16 || fread(fmt, 1, want, f) != want)
                return -1;
            w->format = (int)le16(fmt);
            w->channels = (int)le16(fmt + 2);
            w->rate = (long)le32(fmt + 4);
            w->bits = (int)le16(fmt + 14);
            if (w->format == 0xFFFE) {
                if (size < 26)
                    return -1;
                w->format = (int)le16(fmt + 24); /* the subformat GUID starts with the format tag */
            }
            have_fmt = 1;
        } else if (memcmp(chunk, "data", 4) == 0) {
            w->data_pos = body;
            w->data_size = size;
        }
        if (have_fmt && w->data_pos >= 0)
            return 0;
        pos = body + size + (size & 1); /* chunks are padded to even sizes */
    }
    return -1;
}

/*
 * Reads a WAV file as mono floats resampled (linearly) to `rate`. Returns NULL when the file
 * cannot be read or is not a supported WAV; *len receives the frame count.
 */
static float *wav_read(const char *path, int rate, long *len)
{
    FILE *f = fopen(path, "rb");
    if (!f)
        return NULL;
    WavInfo w;
    unsigned char *raw = NULL;
    float *mono = NULL;
    float *out = NULL;
    if (wav_walk(f, &w) != 0)
        goto done;
    int pcm = w.format == 1 && (w.bits == 16 || w.bits == 24);
    int flt = w.format == 3 && w.bits == 32;
    if ((!pcm && !flt) || w.channels < 1 || w.rate < 1)
        goto done;
    int bytes = w.bits / 8;
    long frame_bytes = (long)bytes * w.channels;
    /* A declared size past the end of the file (e.g. a streamed 0xFFFFFFFF) means "to the end". */
    long size = w.data_size < w.file_size - w.data_pos ? w.data_size : w.file_size - w.data_pos;
    long frames = size / frame_bytes;
    raw = malloc(frames > 0 ? (size_t)(frames * frame_bytes) : 1);
    mono = malloc(frames > 0 ? (size_t)frames * sizeof(float) : 1);
    if (!raw || !mono || fseek(f, w.data_pos, SEEK_SET) != 0 ||
        fread(raw, 1, (size_t)(frames * frame_bytes), f) != (size_t)(frames * frame_bytes))
        goto done;
    for (long i = 0; i < frames; i++) {
        double sum = 0;
        for (int c = 0; c < w.channels; c++) {
            const unsigned char *p = raw + i * frame_bytes + (long)c * bytes;
            if (flt) {
                uint32_t bits = le32(p);
                float v;
                memcpy(&v, &bits, sizeof v);
                sum += v;
            } else if (bytes == 2) {
                sum += (int16_t)le16(p) / 32768.0;
            } else {
                /* 24-bit: the three bytes go to the top of an int32, which keeps the sign. */
                int32_t v = (int32_t)((uint32_t)p[0] << 8 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 24);
                sum += v / 2147483648.0;
            }
        }
        mono[i] = (float)(sum / w.channels);
    }
    /* Linear resampling: output frame k sits at input position k * w.rate / rate. */
    long n = frames > 0 ? (long)((int64_t)(frames - 1) * rate / w.rate) + 1 : 0;
    out = malloc(n > 0 ? (size_t)n * sizeof(float) : 1);
    if (!out)
        goto done;
    for (long k = 0; k < n; k++) {
        int64_t at = (int64_t)k * w.rate;
        long i = (long)(at / rate);
        double frac = (double)(at % rate) / rate;
        float next = i + 1 < frames ? mono[i + 1] : mono[i];
        out[k] = (float)(mono[i] + (next - mono[i]) * frac);
    }
    *len = n;
done:
    fclose(f);
    free(raw);
    free(mono);
    return out;
}

/* Writes the RIFF size and data size for the current speaker length. Returns 0 on success. */
static int speaker_sizes(void)
{
    unsigned char v[4];
    put32(v, (uint32_t)(speaker_data + speaker_bytes - 8));
    if (fseek(speaker, 4, SEEK_SET) != 0 || fwrite(v, 1, 4, speaker) != 4)
        return -1;
    put32(v, speaker_bytes);
    if (fseek(speaker, speaker_data - 4, SEEK_SET) != 0 || fwrite(v, 1, 4, speaker) != 4)
        return -1;
    return fflush(speaker) == 0 ? 0 : -1;
}

/* Opens (creating or validating) the speaker file. Returns 0 on success. */
static int speaker_open(const char *path, int rate)
{
    speaker = fopen(path, "r+b");
    if (!speaker)
        speaker = fopen(path, "w+b"); /* absent: create it */
    if (!speaker)
        return -1;
    WavInfo w;
    if (fseek(speaker, 0, SEEK_END) != 0 || (w.file_size = ftell(speaker)) < 0)
        goto fail;
    if (w.file_size == 0) {
        /* A canonical 44-byte header: PCM, mono, 16-bit, sizes filled in by speaker_sizes. */
        unsigned char h[44];
        memcpy(h, "RIFF\0\0\0\0WAVEfmt ", 16);
        put32(h + 16, 16);
        put16(h + 20, 1);
        put16(h + 22, 1);
        put32(h + 24, (uint32_t)rate);
        put32(h + 28, (uint32_t)rate * 2);
        put16(h + 32, 2);
        put16(h + 34, 16);
        memcpy(h + 36, "data\0\0\0\0", 8);
        if (fseek(speaker, 0, SEEK_SET) != 0 || fwrite(h, 1, 44, speaker) != 44)
            goto fail;
        speaker_data = 44;
        speaker_bytes = 0;
        return speaker_sizes();
    }
    if (wav_walk(speaker, &w) != 0 || w.format != 1 || w.channels != 1 || w.rate != rate || w.bits != 16)
        goto fail;
    /* Appending needs the data chunk last: it may run to the end of the file, never stop short. */
    long actual = w.file_size - w.data_pos;
    if (w.data_size + (w.data_size & 1) < actual || actual % 2 != 0)
        goto fail;
    speaker_data = w.data_pos;
    speaker_bytes = (uint32_t)actual;
    return speaker_sizes();
fail:
    fclose(speaker);
    speaker = NULL;
    return -1;
}

/* Appends one block to the speaker file, then fixes the header sizes. */
static void speaker_write(const float *out, int frames)
{
    for (int i = 0; i < frames; i++) {
        float v = out[i] > 1.0f ? 1.0f : out[i] < -1.0f ? -1.0f : out[i];
        put16(speaker_buf + 2 * i, (uint32_t)(int32_t)lrintf(v * 32767.0f) & 0xffff);
    }
    size_t n = (size_t)frames * 2;
    /* The RIFF size field is 32 bits: a file that would outgrow it counts as a failed write. */
    int fits = (uint64_t)speaker_data + speaker_bytes + n - 8 <= UINT32_MAX;
    if (!fits || fseek(speaker, 0, SEEK_END) != 0 || fwrite(speaker_buf, 1, n, speaker) != n) {
        set_flag(&output_error);
        fclose(speaker);
        speaker = NULL;
        return;
    }
    speaker_bytes += (uint32_t)n;
    if (speaker_sizes() != 0) {
        set_flag(&output_error);
        fclose(speaker);
        speaker = NULL;
    }
}

static int64_t ns(const struct timespec *t) { return (int64_t)t->tv_sec * 1000000000LL + t->tv_nsec; }

/* The device thread: one callback per block, each block's end an absolute deadline. */
static void *run(void *arg)
{
    (void)arg;
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    int64_t origin = ns(&now);
    int64_t blocks = 0;
    while (!get_flag(&stopping)) {
        const float *in = NULL;
        if (stream_input) {
            for (int i = 0; i < stream_block; i++)
                in_buf[i] = mic_pos + i < mic_len ? mic[mic_pos + i] : 0.0f;
            mic_pos += stream_block;
            in = in_buf;
        }
        memset(out_buf, 0, (size_t)stream_block * sizeof(float));
        callback(in, out_buf, stream_block, callback_user);
        if (speaker)
            speaker_write(out_buf, stream_block);
        blocks++;
        /* Split in whole seconds and the rest so the product cannot overflow on long runs. */
        int64_t frames = blocks * stream_block;
        int64_t deadline = origin + frames / stream_rate * 1000000000LL +
                           frames % stream_rate * 1000000000LL / stream_rate;
        clock_gettime(CLOCK_MONOTONIC, &now);
        if (ns(&now) - deadline > LATE_NS) {
            origin = ns(&now);
            blocks = 0;
            continue;
        }
        struct timespec until = { (time_t)(deadline / 1000000000LL), (long)(deadline % 1000000000LL) };
        while (clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &until, NULL) == EINTR)
            ;
    }
    return NULL;
}

/* Releases everything the stream owned. */
static void release(void)
{
    if (speaker)
        fclose(speaker);
    speaker = NULL;
    free(mic);
    free(in_buf);
    free(out_buf);
    free(speaker_buf);
    mic = in_buf = out_buf = NULL;
    speaker_buf = NULL;
    mic_len = mic_pos = 0;
}

int dev_open(int rate, int with_input, int block, dev_callback cb, void *user)
{
    if (rate < 1 || block < 1 || !cb)
        return -1;
    pthread_mutex_lock(&dev_lock);
    int busy = open_now;
    if (!busy) {
        open_now = 1; /* claimed; given back below if opening fails */
        stopping = 0;
        input_error = 0;
        output_error = 0;
    }
    pthread_mutex_unlock(&dev_lock);
    if (busy)
        return -1;
    callback = cb;
    callback_user = user;
    stream_rate = rate;
    stream_block = block;
    stream_input = with_input != 0;
    const char *mic_path = getenv("CHOPPA_MIC");
    if (stream_input && mic_path && *mic_path) {
        mic = wav_read(mic_path, rate, &mic_len);
        if (!mic)
            set_flag(&input_error);
    }
    const char *speaker_path = getenv("CHOPPA_SPEAKER");
    in_buf = malloc((size_t)block * sizeof(float));
    out_buf = malloc((size_t)block * sizeof(float));
    speaker_buf = malloc((size_t)block * 2);
    if (!in_buf || !out_buf || !speaker_buf ||
        (speaker_path && *speaker_path && speaker_open(speaker_path, rate) != 0) ||
        pthread_create(&thread, NULL, run, NULL) != 0) {
        release();
        pthread_mutex_lock(&dev_lock);
        open_now = 0;
        pthread_mutex_unlock(&dev_lock);
        return -1;
    }
    return 0;
}

void dev_close(void)
{
    pthread_mutex_lock(&dev_lock);
    int was_open = open_now;
    stopping = 1;
    pthread_mutex_unlock(&dev_lock);
    if (!was_open)
        return;
    pthread_join(thread, NULL);
    release();
    pthread_mutex_lock(&dev_lock);
    open_now = 0;
    pthread_mutex_unlock(&dev_lock);
}

int dev_input_error(void) { return get_flag(&input_error); }

int dev_output_error(void) { return get_flag(&output_error); }
