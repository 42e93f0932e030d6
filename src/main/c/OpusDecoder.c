/* OpusDecoder natives: Ogg Opus files decoded with libopusfile to 48000 Hz 16-bit native-order
   PCM, all channels of each link interleaved. */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <errno.h>
#include <opusfile.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_OpusDecoder.h"

/* samples per channel in one chunk: 120 ms, the longest Opus packet */
#define CHUNK 5760

typedef struct {
	OggOpusFile *of;
	JNIEnv *env;            /* of the current native call */
	jobject obj;            /* the Java decoder of the current call */
	int channels;
	opus_int16 pcm[];       /* CHUNK * channels */
} odec;

static const char *why(int code)
{
	switch (code) {
	case OP_EREAD: return "read error";
	case OP_ENOTFORMAT: return "not an Ogg Opus file";
	case OP_EBADHEADER: return "bad Opus header";
	case OP_EVERSION: return "unsupported Opus version";
	case OP_EIMPL: return "unsupported Opus feature";
	case OP_EBADPACKET: return "bad Opus packet";
	case OP_EBADLINK: return "corrupt Ogg Opus stream";
	case OP_EBADTIMESTAMP: return "bad Opus timestamp";
	case OP_EINVAL: return "invalid position";
	case OP_ENOSEEK: return "stream not seekable";
	default: return "Opus decoding failed";
	}
}

static odec *use(JNIEnv *env, jobject obj, jlong handle)
{
	odec *d = (odec *) (intptr_t) handle;
	d->env = env;
	d->obj = obj;
	return d;
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_create(JNIEnv *env,
	jobject obj, jbyteArray nameZ)
{
	char *name;
	FILE *f;
	OggOpusFile *of;
	odec *d;
	int r, channels;
	if (!klip_decoderMethods(env))
		return 0;
	name = klip_string(env, nameZ);
	if (name == NULL)
		return 0;
	f = fopen(name, "rb");
	if (f == NULL) {
		klip_throwFileNotFound(env, strerror(errno));
		free(name);
		return 0;
	}
	fclose(f);
	of = op_open_file(name, &r);
	free(name);
	if (of == NULL) {
		klip_throwCode(env, r, why(r));
		return 0;
	}
	channels = op_channel_count(of, -1);
	d = malloc(sizeof *d + sizeof d->pcm[0] * CHUNK * channels);
	if (d == NULL) {
		op_free(of);
		klip_throwIO(env, "out of memory");
		return 0;
	}
	d->of = of;
	d->channels = channels;
	return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	odec *d = (odec *) (intptr_t) handle;
	op_free(d->of);
	free(d);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_nativeDecodeMetadata(
	JNIEnv *env, jobject obj, jlong handle)
{
	odec *d = use(env, obj, handle);
	ogg_int64_t total = op_pcm_total(d->of, -1);
	(*env)->CallVoidMethod(env, obj, klip_decoderMetadata, 48000, 16, d->channels, 2,
		klip_nativeOrder(), (jlong) (total < 0 ? -1 : total));
}

/* Decodes one chunk and hands it to write: -1 with an exception pending, 0 at the end of the
   stream, 1 when the target took it, 2 when it refused. */
static int chunk(odec *d)
{
	JNIEnv *env = d->env;
	int n, link;
	do
		n = op_read(d->of, d->pcm, CHUNK * d->channels, &link);
	while (n == OP_HOLE);
	if (n < 0) {
		klip_throwCode(env, n, why(n));
		return -1;
	}
	if (n == 0)
		return 0;
	if (op_channel_count(d->of, link) != d->channels) {
		klip_throwIO(env, "the channel count changes between chained streams");
		return -1;
	}
	n = klip_decoded(env, d->obj, d->pcm, (jlong) n * d->channels * 2);
	return n < 0 ? -1 : n ? 1 : 2;
}

JNIEXPORT jboolean JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_nativeDecodeAll(
	JNIEnv *env, jobject obj, jlong handle)
{
	odec *d = use(env, obj, handle);
	int r;
	while ((r = chunk(d)) == 1)
		;
	return r == 0;
}

static int seek(odec *d, jlong frame)
{
	/* libopusfile refuses a PCM seek to the end; a byte seek there leaves nothing to decode */
	int r = frame == op_pcm_total(d->of, -1) ? op_raw_seek(d->of, op_raw_total(d->of, -1))
		: op_pcm_seek(d->of, frame);
	if (r < 0)
		klip_throwCode(d->env, r, why(r));
	return r == 0;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_nativeSeek(JNIEnv *env,
	jobject obj, jlong handle, jlong frame)
{
	odec *d = use(env, obj, handle);
	/* like libFLAC's seek, the first chunk at the target goes to write */
	if (seek(d, frame))
		chunk(d);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_OpusDecoder_rewind(JNIEnv *env,
	jobject obj, jlong handle)
{
	seek(use(env, obj, handle), 0);
}
