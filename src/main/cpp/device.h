/*
 * device.h — the audio device the CHOPPA Lite core plays through.
 *
 * One mono float stream at a time. Once open, the device calls the callback from its own
 * thread for every block, in real time: `in` holds `frames` microphone frames (NULL when the
 * stream was opened without input), `out` (zeroed before the call) receives `frames` frames for
 * the speaker. Samples are nominally in -1..1. The callback must not block for long and must
 * never call back into the device API.
 */
#ifndef CHOPPA_DEVICE_H
#define CHOPPA_DEVICE_H

typedef void (*dev_callback)(const float *in, float *out, int frames, void *user);

/*
 * Opens the stream at `rate` frames/s, delivering `block` frames per callback, with the
 * microphone when `with_input` is non-zero. Returns 0 when the stream runs, -1 when it could not
 * be opened (bad arguments, a stream already open, or the device failed). Opening clears both
 * error flags.
 */
int dev_open(int rate, int with_input, int block, dev_callback cb, void *user);

/*
 * Stops the stream; when it returns the callback is no longer running. Safe to call when closed.
 * dev_open and dev_close are not to be called concurrently with each other.
 */
void dev_close(void);

/* Non-zero once the input (microphone) of the current or last stream has failed. */
int dev_input_error(void);

/* Non-zero once the output (speaker) of the current or last stream has failed. */
int dev_output_error(void);

#endif
