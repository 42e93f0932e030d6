/* FlacStream natives: FLAC and Ogg FLAC encoding with libFLAC's stream encoder, to a file or
 * chunk by chunk to an ExternalEncodedStream.Receiver. */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <FLAC/stream_encoder.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_FlacStream.h"

typedef struct {
	FLAC__StreamEncoder *enc;
	/* the JNIEnv of the native call in progress; NULL while freeing */
	JNIEnv *env;
	/* global reference; NULL when writing a file */
	jobject receiver;
	int channels, ss, bips, sign, bigend, finished;
	FLAC__int32 *buf;
	size_t cap;
} flacenc;

static void throwCode(JNIEnv *env, int code, const char *what, const char *name)
{
	char msg[128];
	snprintf(msg, sizeof msg, "FLAC %s failed: %s", what, name);
	klip_throwCode(env, code, msg);
}

static void throwState(JNIEnv *env, const flacenc *h, const char *what)
{
	FLAC__StreamEncoderState s = FLAC__stream_encoder_get_state(h->enc);
	throwCode(env, s, what, FLAC__StreamEncoderStateString[s]);
}

/* Hands a chunk to Receiver.receive with the samples per channel it carries, 0 for headers. */
static FLAC__StreamEncoderWriteStatus writeCb(const FLAC__StreamEncoder *enc,
	const FLAC__byte buffer[], size_t bytes, uint32_t samples, uint32_t frame, void *data)
{
	flacenc *h = data;
	JNIEnv *env = h->env;
	return env != NULL && !(*env)->ExceptionCheck(env)
		&& klip_receive(env, h->receiver, (void *) buffer, (jlong) bytes, (jint) samples)
		? FLAC__STREAM_ENCODER_WRITE_STATUS_OK : FLAC__STREAM_ENCODER_WRITE_STATUS_FATAL_ERROR;
}

static void release(JNIEnv *env, flacenc *h)
{
	h->env = NULL;
	/* deleting an unfinished encoder finishes it without encoding what is left */
	FLAC__stream_encoder_delete(h->enc);
	if (h->receiver != NULL)
		(*env)->DeleteGlobalRef(env, h->receiver);
	free(h->buf);
	free(h);
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_FlacStream_create(JNIEnv *env,
	jclass cls, jbyteArray nameZ, jboolean ogg, jint rate, jint bipsIn, jint channels,
	jint sampleSize, jboolean sign, jboolean bigend, jint comprLevel, jint bufferFrames,
	jobject receiver)
{
	flacenc *h;
	char *name = NULL;
	FLAC__StreamEncoderInitStatus s;
	if (nameZ != NULL && (name = klip_string(env, nameZ)) == NULL)
		return 0;
	h = calloc(1, sizeof *h);
	if (h == NULL || (h->enc = FLAC__stream_encoder_new()) == NULL) {
		free(h);
		free(name);
		klip_throwIO(env, "out of memory");
		return 0;
	}
	h->env = env;
	h->channels = channels;
	h->ss = sampleSize;
	h->bips = bipsIn;
	h->sign = sign;
	h->bigend = bigend;
	FLAC__stream_encoder_set_channels(h->enc, channels);
	FLAC__stream_encoder_set_bits_per_sample(h->enc, bipsIn);
	FLAC__stream_encoder_set_sample_rate(h->enc, rate);
	FLAC__stream_encoder_set_compression_level(h->enc, comprLevel);
	if (name != NULL)
		s = ogg ? FLAC__stream_encoder_init_ogg_file(h->enc, name, NULL, h)
			: FLAC__stream_encoder_init_file(h->enc, name, NULL, h);
	else {
		h->receiver = (*env)->NewGlobalRef(env, receiver);
		/* the write callback runs already here, for the headers */
		s = ogg ? FLAC__stream_encoder_init_ogg_stream(h->enc, NULL, writeCb, NULL, NULL, NULL, h)
			: FLAC__stream_encoder_init_stream(h->enc, writeCb, NULL, NULL, NULL, h);
	}
	free(name);
	if (s != FLAC__STREAM_ENCODER_INIT_STATUS_OK) {
		if (!(*env)->ExceptionCheck(env)) {
			if (s == FLAC__STREAM_ENCODER_INIT_STATUS_ENCODER_ERROR)
				throwState(env, h, "encoder setup");
			else
				throwCode(env, s, "encoder setup", FLAC__StreamEncoderInitStatusString[s]);
		}
		release(env, h);
		return 0;
	}
	return (jlong) (intptr_t) h;
}

/* Input: ss-byte containers in the given byte order, signed ones sign-extended (LSBX),
 * unsigned ones offset by half their range; passed on as interleaved FLAC__int32. */
JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacStream_write(JNIEnv *env,
	jobject obj, jlong handle, jobject buffer, jint pos, jint frames)
{
	flacenc *h = (flacenc *) (intptr_t) handle;
	const unsigned char *in = (*env)->GetDirectBufferAddress(env, buffer);
	size_t n = (size_t) frames * h->channels, i;
	int sh = 32 - 8 * h->ss, k;
	if (in == NULL) {
		klip_throwIO(env, "FLAC input is not a direct buffer");
		return;
	}
	in += pos;
	if (n > h->cap) {
		FLAC__int32 *p = realloc(h->buf, n * sizeof *p);
		if (p == NULL) {
			klip_throwIO(env, "out of memory");
			return;
		}
		h->buf = p;
		h->cap = n;
	}
	for (i = 0; i < n; i++, in += h->ss) {
		uint32_t v = 0;
		for (k = 0; k < h->ss; k++)
			v |= (uint32_t) in[h->bigend ? h->ss - 1 - k : k] << 8 * k;
		h->buf[i] = h->sign ? (int32_t) (v << sh) >> sh
			: (int32_t) (v & (uint32_t) ((1LL << h->bips) - 1)) - (int32_t) (1LL << (h->bips - 1));
	}
	h->env = env;
	if (!FLAC__stream_encoder_process_interleaved(h->enc, h->buf, (uint32_t) frames)
		&& !(*env)->ExceptionCheck(env))
		throwState(env, h, "encoding");
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacStream_finish(JNIEnv *env,
	jobject obj, jlong handle)
{
	flacenc *h = (flacenc *) (intptr_t) handle;
	FLAC__StreamEncoderState s;
	if (h->finished)
		return;
	h->finished = 1;
	h->env = env;
	s = FLAC__stream_encoder_get_state(h->enc);
	if (!FLAC__stream_encoder_finish(h->enc) && !(*env)->ExceptionCheck(env)) {
		/* finish leaves the encoder uninitialised; report the state that failed it */
		if (FLAC__stream_encoder_get_state(h->enc) != FLAC__STREAM_ENCODER_UNINITIALIZED)
			s = FLAC__stream_encoder_get_state(h->enc);
		throwCode(env, s, "finish", FLAC__StreamEncoderStateString[s]);
	}
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacStream_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	release(env, (flacenc *) (intptr_t) handle);
}

/*
 * Self-check of Ogg FLAC through callbacks: libFLAC releases differ in what their Ogg encoder
 * hands a write callback when there is no seek callback. A short ramp is encoded with a write
 * callback alone; it passes when the chunks report all the samples they carry (the Receiver
 * paces by them).
 */
#define CHECK_FRAMES 3000

static FLAC__StreamEncoderWriteStatus countWrite(const FLAC__StreamEncoder *enc,
	const FLAC__byte buffer[], size_t bytes, uint32_t samples, uint32_t frame, void *data)
{
	*(long *) data += samples;
	return FLAC__STREAM_ENCODER_WRITE_STATUS_OK;
}

static int oggCheck(void)
{
	FLAC__StreamEncoder *enc = FLAC__stream_encoder_new();
	FLAC__int32 ramp[CHECK_FRAMES];
	long samples = 0;
	int i, ok = 0;
	for (i = 0; i < CHECK_FRAMES; i++)
		ramp[i] = i % 1000 - 500;
	if (enc != NULL
		&& FLAC__stream_encoder_set_channels(enc, 1)
		&& FLAC__stream_encoder_set_bits_per_sample(enc, 16)
		&& FLAC__stream_encoder_set_sample_rate(enc, 8000)
		&& FLAC__stream_encoder_set_blocksize(enc, 1024)
		&& FLAC__stream_encoder_init_ogg_stream(enc, NULL, countWrite, NULL, NULL, NULL, &samples)
			== FLAC__STREAM_ENCODER_INIT_STATUS_OK
		&& FLAC__stream_encoder_process_interleaved(enc, ramp, CHECK_FRAMES)
		&& FLAC__stream_encoder_finish(enc))
		ok = samples == CHECK_FRAMES;
	if (enc != NULL)
		FLAC__stream_encoder_delete(enc);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_net_elverel_klipspringer_codec_FlacStream_oggSupported(JNIEnv *env,
	jclass cls)
{
	return FLAC_API_SUPPORTS_OGG_FLAC && oggCheck() ? JNI_TRUE : JNI_FALSE;
}
