/* FlacDecoder natives: FLAC and Ogg FLAC files decoded with libFLAC's stream decoder. */
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <errno.h>
#include <stdint.h>
#include <FLAC/stream_decoder.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_FlacDecoder.h"

typedef struct {
	FLAC__StreamDecoder *dec;
	/* the JNIEnv and Java decoder of the native call in progress, for the callbacks */
	JNIEnv *env;
	jobject obj;
	/* STREAMINFO seen; metadata reported (later metadata blocks are ignored); target refused;
	 * seeked to the end, so there is nothing left to decode */
	int info, reported, refused, atEnd;
	unsigned rate, bits, channels, bytes;
	FLAC__uint64 total;
	void *buf;
	size_t cap;
} flacdec;

static jmethodID pictureMethod;
static jfieldID targetField;

static int lookup(JNIEnv *env)
{
	jclass cls;
	if (targetField != NULL)
		return 1;
	if (!klip_decoderMethods(env))
		return 0;
	cls = (*env)->FindClass(env, "net/elverel/klipspringer/codec/ExternalDecoder");
	pictureMethod = (*env)->GetMethodID(env, klip_PictureTarget, "picture",
		"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/nio/ByteBuffer;)V");
	if (pictureMethod == NULL)
		return 0;
	targetField = (*env)->GetFieldID(env, cls, "target",
		"Lnet/elverel/klipspringer/codec/AudioDecoder$Target;");
	return targetField != NULL;
}

static void throwState(JNIEnv *env, const flacdec *h, const char *what)
{
	FLAC__StreamDecoderState s = FLAC__stream_decoder_get_state(h->dec);
	char msg[128];
	snprintf(msg, sizeof msg, "FLAC %s failed: %s", what, FLAC__StreamDecoderStateString[s]);
	klip_throwCode(env, s, msg);
}

/* Samples go out interleaved, signed, in native order, in containers of 1, 2 or 4 bytes. */
static FLAC__StreamDecoderWriteStatus writeCb(const FLAC__StreamDecoder *dec,
	const FLAC__Frame *frame, const FLAC__int32 *const in[], void *data)
{
	flacdec *h = data;
	JNIEnv *env = h->env;
	unsigned n = frame->header.blocksize, nc = frame->header.channels, i, c;
	size_t len = (size_t) n * nc * h->bytes;
	int r;
	if (!h->info || nc != h->channels)
		return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
	if (len > h->cap) {
		void *p = realloc(h->buf, len);
		if (p == NULL)
			return FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
		h->buf = p;
		h->cap = len;
	}
	for (c = 0; c < nc; c++)
		for (i = 0; i < n; i++) {
			size_t k = (size_t) i * nc + c;
			if (h->bytes == 1)
				((int8_t *) h->buf)[k] = (int8_t) in[c][i];
			else if (h->bytes == 2)
				((int16_t *) h->buf)[k] = (int16_t) in[c][i];
			else
				((int32_t *) h->buf)[k] = in[c][i];
		}
	r = klip_decoded(env, h->obj, h->buf, (jlong) len);
	if (r == 0)
		h->refused = 1;
	return r > 0 ? FLAC__STREAM_DECODER_WRITE_STATUS_CONTINUE
		: FLAC__STREAM_DECODER_WRITE_STATUS_ABORT;
}

/*
 * A picture's file name is its FLAC picture type number, a dot and the MIME subtype
 * (the MIME type after its '/'): e.g. "3.jpeg" for a front cover in JPEG, "0.png" for other.
 */
static void picture(flacdec *h, const FLAC__StreamMetadata_Picture *p)
{
	JNIEnv *env = h->env;
	jobject target = (*env)->GetObjectField(env, h->obj, targetField), buf;
	const char *sub = strchr(p->mime_type, '/');
	char *name;
	jstring type, jname, desc;
	if (target == NULL || !(*env)->IsInstanceOf(env, target, klip_PictureTarget)) {
		(*env)->DeleteLocalRef(env, target);
		return;
	}
	sub = sub ? sub + 1 : p->mime_type;
	name = malloc(strlen(sub) + 12);
	if (name == NULL) {
		klip_throwIO(env, "out of memory");
		return;
	}
	sprintf(name, "%u.%s", (unsigned) p->type, sub);
	type = (*env)->NewStringUTF(env, p->mime_type);
	jname = type ? (*env)->NewStringUTF(env, name) : NULL;
	desc = jname ? (*env)->NewStringUTF(env, (const char *) p->description) : NULL;
	free(name);
	buf = desc ? klip_wrap(env, p->data, p->data_length, klip_nativeOrder()) : NULL;
	if (buf != NULL)
		(*env)->CallVoidMethod(env, target, pictureMethod, type, jname, desc, buf);
	(*env)->DeleteLocalRef(env, type);
	(*env)->DeleteLocalRef(env, jname);
	(*env)->DeleteLocalRef(env, desc);
	(*env)->DeleteLocalRef(env, buf);
	(*env)->DeleteLocalRef(env, target);
}

static void metadataCb(const FLAC__StreamDecoder *dec, const FLAC__StreamMetadata *m, void *data)
{
	flacdec *h = data;
	/* once reported, blocks read again after a rewind are passed over */
	if (h->reported || (*h->env)->ExceptionCheck(h->env))
		return;
	if (m->type == FLAC__METADATA_TYPE_STREAMINFO) {
		const FLAC__StreamMetadata_StreamInfo *si = &m->data.stream_info;
		h->info = 1;
		h->rate = si->sample_rate;
		h->bits = si->bits_per_sample;
		h->channels = si->channels;
		h->bytes = si->bits_per_sample <= 8 ? 1 : si->bits_per_sample <= 16 ? 2 : 4;
		h->total = si->total_samples;
	}
	else if (m->type == FLAC__METADATA_TYPE_PICTURE)
		picture(h, &m->data.picture);
}

/* Damaged frames are reported here; libFLAC resynchronises and goes on. */
static void errorCb(const FLAC__StreamDecoder *dec, FLAC__StreamDecoderErrorStatus status,
	void *data)
{
}

static flacdec *begin(JNIEnv *env, jobject obj, jlong handle)
{
	flacdec *h = (flacdec *) (intptr_t) handle;
	h->env = env;
	h->obj = obj;
	return h;
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_create(JNIEnv *env,
	jobject obj, jbyteArray nameZ, jboolean isOggStream)
{
	char *name;
	FILE *f;
	flacdec *h;
	FLAC__StreamDecoderInitStatus s;
	if (!lookup(env))
		return 0;
	name = klip_string(env, nameZ);
	if (name == NULL)
		return 0;
	f = fopen(name, "rb");
	free(name);
	if (f == NULL) {
		klip_throwFileNotFound(env, strerror(errno));
		return 0;
	}
	h = calloc(1, sizeof *h);
	if (h == NULL || (h->dec = FLAC__stream_decoder_new()) == NULL) {
		free(h);
		fclose(f);
		klip_throwIO(env, "out of memory");
		return 0;
	}
	FLAC__stream_decoder_set_metadata_respond(h->dec, FLAC__METADATA_TYPE_PICTURE);
	/* once initialised, the decoder owns f and closes it */
	s = isOggStream
		? FLAC__stream_decoder_init_ogg_FILE(h->dec, f, writeCb, metadataCb, errorCb, h)
		: FLAC__stream_decoder_init_FILE(h->dec, f, writeCb, metadataCb, errorCb, h);
	if (s != FLAC__STREAM_DECODER_INIT_STATUS_OK) {
		fclose(f);
		FLAC__stream_decoder_delete(h->dec);
		free(h);
		klip_throwCode(env, s, FLAC__StreamDecoderInitStatusString[s]);
		return 0;
	}
	return (jlong) (intptr_t) h;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_rewind(JNIEnv *env,
	jobject obj, jlong handle)
{
	flacdec *h = begin(env, obj, handle);
	h->refused = h->atEnd = 0;
	if (!FLAC__stream_decoder_reset(h->dec))
		throwState(env, h, "rewind");
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	flacdec *h = begin(env, obj, handle);
	FLAC__stream_decoder_delete(h->dec);
	free(h->buf);
	free(h);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_nativeSeek(JNIEnv *env,
	jobject obj, jlong handle, jlong frames)
{
	flacdec *h = begin(env, obj, handle);
	/* libFLAC refuses to seek to the end; decoding from there gives nothing */
	if (h->total && (FLAC__uint64) frames >= h->total)
		h->atEnd = 1;
	else if (!FLAC__stream_decoder_seek_absolute(h->dec, (FLAC__uint64) frames)
		&& !(*env)->ExceptionCheck(env))
		throwState(env, h, "seek");
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_nativeDecodeMetadata(
	JNIEnv *env, jobject obj, jlong handle)
{
	flacdec *h = begin(env, obj, handle);
	int ok = FLAC__stream_decoder_process_until_end_of_metadata(h->dec);
	if ((*env)->ExceptionCheck(env))
		return;
	if (!ok) {
		throwState(env, h, "metadata decoding");
		return;
	}
	if (!h->info) {
		klip_throwIO(env, "not a FLAC stream: no STREAMINFO");
		return;
	}
	h->reported = 1;
	(*env)->CallVoidMethod(env, obj, klip_decoderMetadata, (jint) h->rate, (jint) h->bits,
		(jint) h->channels, (jint) h->bytes, klip_nativeOrder(),
		h->total ? (jlong) h->total : (jlong) -1);
}

JNIEXPORT jboolean JNICALL Java_net_elverel_klipspringer_codec_FlacDecoder_nativeDecodeAll(
	JNIEnv *env, jobject obj, jlong handle)
{
	flacdec *h = begin(env, obj, handle);
	int ok = h->atEnd || FLAC__stream_decoder_process_until_end_of_stream(h->dec);
	if ((*env)->ExceptionCheck(env) || h->refused)
		return JNI_FALSE;
	if (!ok)
		throwState(env, h, "decoding");
	return (jboolean) ok;
}
