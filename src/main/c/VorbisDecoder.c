/* VorbisDecoder natives: Ogg Vorbis files decoded with libvorbisfile to 16-bit native-order PCM. */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <errno.h>
#include <vorbis/vorbisfile.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_VorbisDecoder.h"

#define CHUNK 16384

typedef struct {
	OggVorbis_File vf;
	JNIEnv *env;            /* of the current native call */
	jobject obj;            /* the Java decoder of the current call */
	long rate;
	int channels;
	char pcm[CHUNK];
} vdec;

static const char *why(long code)
{
	switch (code) {
	case OV_EREAD: return "read error";
	case OV_ENOTVORBIS: return "not an Ogg Vorbis file";
	case OV_EBADHEADER: return "bad Vorbis header";
	case OV_EVERSION: return "unsupported Vorbis version";
	case OV_EBADLINK: return "corrupt Ogg Vorbis stream";
	case OV_EINVAL: return "invalid position";
	case OV_ENOSEEK: return "stream not seekable";
	default: return "Vorbis decoding failed";
	}
}

static vdec *use(JNIEnv *env, jobject obj, jlong handle)
{
	vdec *d = (vdec *) (intptr_t) handle;
	d->env = env;
	d->obj = obj;
	return d;
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_create(JNIEnv *env,
	jobject obj, jbyteArray nameZ)
{
	char *name;
	FILE *f;
	vdec *d;
	vorbis_info *vi;
	int r;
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
	d = malloc(sizeof *d);
	if (d == NULL) {
		free(name);
		klip_throwIO(env, "out of memory");
		return 0;
	}
	r = ov_fopen(name, &d->vf);
	free(name);
	if (r < 0) {
		free(d);
		klip_throwCode(env, r, why(r));
		return 0;
	}
	vi = ov_info(&d->vf, -1);
	d->rate = vi->rate;
	d->channels = vi->channels;
	return (jlong) (intptr_t) d;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	vdec *d = (vdec *) (intptr_t) handle;
	ov_clear(&d->vf);
	free(d);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_nativeDecodeMetadata(
	JNIEnv *env, jobject obj, jlong handle)
{
	vdec *d = use(env, obj, handle);
	ogg_int64_t total = ov_pcm_total(&d->vf, -1);
	(*env)->CallVoidMethod(env, obj, klip_decoderMetadata, (jint) d->rate, 16, d->channels, 2,
		klip_nativeOrder(), (jlong) (total < 0 ? -1 : total));
}

/* Decodes one chunk and hands it to write: -1 with an exception pending, 0 at the end of the
   stream, 1 when the target took it, 2 when it refused. */
static int chunk(vdec *d)
{
	JNIEnv *env = d->env;
	vorbis_info *vi;
	int link;
	long n;
	do
		n = ov_read(&d->vf, d->pcm, CHUNK, klip_nativeOrder() == klip_bigEndian, 2, 1, &link);
	while (n == OV_HOLE);
	if (n < 0) {
		klip_throwCode(env, (int) n, why(n));
		return -1;
	}
	if (n == 0)
		return 0;
	vi = ov_info(&d->vf, link);
	if (vi->channels != d->channels || vi->rate != d->rate) {
		klip_throwIO(env, "the format changes between chained streams");
		return -1;
	}
	n = klip_decoded(env, d->obj, d->pcm, n);
	return n < 0 ? -1 : n ? 1 : 2;
}

JNIEXPORT jboolean JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_nativeDecodeAll(
	JNIEnv *env, jobject obj, jlong handle)
{
	vdec *d = use(env, obj, handle);
	int r;
	while ((r = chunk(d)) == 1)
		;
	return r == 0;
}

static int seek(vdec *d, jlong frame)
{
	int r = ov_pcm_seek(&d->vf, frame);
	if (r < 0)
		klip_throwCode(d->env, r, why(r));
	return r == 0;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_nativeSeek(JNIEnv *env,
	jobject obj, jlong handle, jlong frame)
{
	vdec *d = use(env, obj, handle);
	/* like libFLAC's seek, the first chunk at the target goes to write */
	if (seek(d, frame))
		chunk(d);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisDecoder_rewind(JNIEnv *env,
	jobject obj, jlong handle)
{
	seek(use(env, obj, handle), 0);
}
