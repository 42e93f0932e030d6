/* VorbisStream natives: signed native-order PCM in MSB layout encoded with libvorbisenc at a VBR
   quality into Ogg pages, written to a file or handed to the stream's Receiver. */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <string.h>
#include <errno.h>
#include <time.h>
#include <vorbis/vorbisenc.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_VorbisStream.h"

typedef struct {
	vorbis_info vi;
	vorbis_comment vc;
	vorbis_dsp_state vd;
	vorbis_block vb;
	ogg_stream_state os;
	FILE *file;             /* with a file name */
	jobject receiver;       /* global ref, without one */
	JNIEnv *env;            /* of the current native call */
	int channels, ss;
	ogg_int64_t granule;    /* granule position of the last page handed on */
	unsigned char page[282 + 65025];        /* largest page header and body */
} venc;

static venc *use(JNIEnv *env, jlong handle)
{
	venc *h = (venc *) (intptr_t) handle;
	h->env = env;
	return h;
}

static void release(JNIEnv *env, venc *h)
{
	vorbis_block_clear(&h->vb);
	vorbis_dsp_clear(&h->vd);
	vorbis_comment_clear(&h->vc);
	vorbis_info_clear(&h->vi);
	ogg_stream_clear(&h->os);
	if (h->file != NULL)
		fclose(h->file);
	if (h->receiver != NULL)
		(*env)->DeleteGlobalRef(env, h->receiver);
	free(h);
}

/* Writes a page to the file or hands it to the receiver with the frames it completes; 0 with an
   exception pending. */
static int emit(venc *h, ogg_page *og)
{
	JNIEnv *env = h->env;
	ogg_int64_t gp = ogg_page_granulepos(og);
	jint frames = 0;
	if (gp > h->granule) {
		frames = (jint) (gp - h->granule);
		h->granule = gp;
	}
	if (h->file != NULL) {
		if (fwrite(og->header, 1, og->header_len, h->file) != (size_t) og->header_len
			|| fwrite(og->body, 1, og->body_len, h->file) != (size_t) og->body_len) {
			klip_throwIO(env, strerror(errno));
			return 0;
		}
		return 1;
	}
	memcpy(h->page, og->header, og->header_len);
	memcpy(h->page + og->header_len, og->body, og->body_len);
	return klip_receive(env, h->receiver, h->page, og->header_len + og->body_len, frames);
}

/* Encodes the blocks ready and emits the full pages; 0 with an exception pending. */
static int pump(venc *h)
{
	ogg_packet op;
	ogg_page og;
	while (vorbis_analysis_blockout(&h->vd, &h->vb) == 1) {
		vorbis_analysis(&h->vb, NULL);
		vorbis_bitrate_addblock(&h->vb);
		while (vorbis_bitrate_flushpacket(&h->vd, &op)) {
			ogg_stream_packetin(&h->os, &op);
			while (ogg_stream_pageout(&h->os, &og))
				if (!emit(h, &og))
					return 0;
		}
	}
	return 1;
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_VorbisStream_create(JNIEnv *env,
	jclass cls, jbyteArray nameZ, jint rate, jint bips, jint channels, jint ss, jfloat quality,
	jobject receiver)
{
	char *name = klip_string(env, nameZ);
	ogg_packet id, comment, code;
	ogg_page og;
	venc *h;
	int r;
	if (nameZ != NULL && name == NULL)
		return 0;
	h = calloc(1, sizeof *h);
	if (h == NULL) {
		free(name);
		klip_throwIO(env, "out of memory");
		return 0;
	}
	h->env = env;
	h->channels = channels;
	h->ss = ss;
	vorbis_info_init(&h->vi);
	r = vorbis_encode_init_vbr(&h->vi, channels, rate, quality);
	if (r != 0) {
		vorbis_info_clear(&h->vi);
		free(h);
		free(name);
		klip_throwCode(env, r, "Vorbis encoder setup failed");
		return 0;
	}
	vorbis_comment_init(&h->vc);
	vorbis_analysis_init(&h->vd, &h->vi);
	vorbis_block_init(&h->vd, &h->vb);
	/* a serial number that differs between streams */
	ogg_stream_init(&h->os, (int) ((uintptr_t) h ^ (uintptr_t) time(NULL)));
	if (name != NULL) {
		h->file = fopen(name, "wb");
		if (h->file == NULL) {
			char msg[512];
			snprintf(msg, sizeof msg, "%s: %s", name, strerror(errno));
			klip_throwFileNotFound(env, msg);
			free(name);
			release(env, h);
			return 0;
		}
		free(name);
	}
	else {
		if ((h->receiver = (*env)->NewGlobalRef(env, receiver)) == NULL) {
			release(env, h);
			return 0;
		}
	}
	/* the three header packets, on pages of their own */
	vorbis_analysis_headerout(&h->vd, &h->vc, &id, &comment, &code);
	ogg_stream_packetin(&h->os, &id);
	ogg_stream_packetin(&h->os, &comment);
	ogg_stream_packetin(&h->os, &code);
	while (ogg_stream_flush(&h->os, &og))
		if (!emit(h, &og)) {
			release(env, h);
			return 0;
		}
	return (jlong) (intptr_t) h;
}

/* the sample in an ss-byte native-order container, scaled by the container's full width */
static float sample(const unsigned char *b, int ss, int bigend)
{
	uint32_t v = 0;
	int i;
	for (i = 0; i < ss; i++)
		v |= (uint32_t) b[bigend ? i : ss - 1 - i] << (24 - 8 * i);
	return (int32_t) v / 2147483648.0f;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisStream_write(JNIEnv *env,
	jobject obj, jlong handle, jobject buf, jint pos, jint frames)
{
	venc *h = use(env, handle);
	const unsigned char *in = (const unsigned char *) (*env)->GetDirectBufferAddress(env, buf)
		+ pos;
	int bigend = klip_nativeOrder() == klip_bigEndian, c;
	float **out;
	jint f;
	/* zero frames would end the stream */
	if (frames <= 0)
		return;
	out = vorbis_analysis_buffer(&h->vd, frames);
	for (f = 0; f < frames; f++)
		for (c = 0; c < h->channels; c++, in += h->ss)
			out[c][f] = sample(in, h->ss, bigend);
	vorbis_analysis_wrote(&h->vd, frames);
	pump(h);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisStream_finish(JNIEnv *env,
	jobject obj, jlong handle)
{
	venc *h = use(env, handle);
	ogg_page og;
	int r;
	vorbis_analysis_wrote(&h->vd, 0);
	if (!pump(h))
		return;
	while (ogg_stream_flush(&h->os, &og))
		if (!emit(h, &og))
			return;
	if (h->file != NULL) {
		r = fclose(h->file);
		h->file = NULL;
		if (r != 0)
			klip_throwIO(env, strerror(errno));
	}
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_VorbisStream_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	release(env, (venc *) (intptr_t) handle);
}
