/* LameStream natives: constant bit rate MP3 encoding with libmp3lame, to a file or to a Receiver. */
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>
#include <lame/lame.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_LameStream.h"

typedef struct {
	lame_t lame;
	FILE *file;
	jobject receiver;
	int channels, sampleSize, size;
	jint pending;           /* frames encoded since the last output, for the Receiver */
	unsigned char *mp3;
} lamestream;

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_LameStream_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	lamestream *s = (lamestream *) (intptr_t) handle;
	if (s->lame != NULL)
		lame_close(s->lame);
	if (s->file != NULL)
		fclose(s->file);
	if (s->receiver != NULL)
		(*env)->DeleteGlobalRef(env, s->receiver);
	free(s->mp3);
	free(s);
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_LameStream_create(JNIEnv *env,
	jclass cls, jbyteArray nameZ, jint rate, jint bipsIn, jint channels, jint sampleSize,
	jboolean sign, jboolean bigend, jint bitrate, jint quality, jint bufferFrames,
	jobject receiver)
{
	lamestream *s;
	char *name;
	int rc;
	s = calloc(1, sizeof *s);
	if (s == NULL || (s->lame = lame_init()) == NULL) {
		free(s);
		klip_throwCode(env, LAME_NOMEM, "out of memory");
		return 0;
	}
	s->channels = channels;
	s->sampleSize = sampleSize;
	lame_set_in_samplerate(s->lame, rate);
	lame_set_out_samplerate(s->lame, rate);
	lame_set_num_channels(s->lame, channels);
	lame_set_mode(s->lame, channels == 1 ? MONO : JOINT_STEREO);
	lame_set_VBR(s->lame, vbr_off);
	lame_set_brate(s->lame, bitrate);
	lame_set_quality(s->lame, quality);
	/* the tag frame is filled in on the file at finish; a stream cannot go back to it */
	lame_set_bWriteVbrTag(s->lame, nameZ != NULL);
	rc = lame_init_params(s->lame);
	if (rc < 0) {
		klip_throwCode(env, rc, "LAME refused the encoding parameters");
		goto fail;
	}
	/* lame.h's worst case for one call of bufferFrames frames */
	s->size = bufferFrames + bufferFrames / 4 + 7200;
	s->mp3 = malloc(s->size);
	if (s->mp3 == NULL) {
		klip_throwCode(env, LAME_NOMEM, "out of memory");
		goto fail;
	}
	if (nameZ == NULL) {
		if ((s->receiver = (*env)->NewGlobalRef(env, receiver)) == NULL)
			goto fail;
		return (jlong) (intptr_t) s;
	}
	name = klip_string(env, nameZ);
	if (name == NULL)
		goto fail;
	/* read and write: LAME reads the file back when it writes the tag frame */
	s->file = fopen(name, "w+b");
	if (s->file == NULL)
		klip_throwFileNotFound(env, name);
	free(name);
	if (s->file != NULL)
		return (jlong) (intptr_t) s;
fail:
	Java_net_elverel_klipspringer_codec_LameStream_free(env, NULL, (jlong) (intptr_t) s);
	return 0;
}

/* Hands n bytes of LAME output to the file, or to the receiver with the frames encoded since
   the last output; false with an exception pending. */
static int emit(JNIEnv *env, lamestream *s, int n, jint frames)
{
	if (n < 0) {
		klip_throwCode(env, n, "LAME encoding failed");
		return 0;
	}
	s->pending += frames;
	if (n == 0)
		return 1;
	frames = s->pending;
	s->pending = 0;
	if (s->file != NULL) {
		if (fwrite(s->mp3, 1, n, s->file) == (size_t) n)
			return 1;
		klip_throwIO(env, "cannot write the MP3 file");
		return 0;
	}
	return klip_receive(env, s->receiver, s->mp3, n, frames);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_LameStream_write(JNIEnv *env,
	jobject obj, jlong handle, jobject buf, jint pos, jint frames)
{
	lamestream *s = (lamestream *) (intptr_t) handle;
	unsigned char *in = (unsigned char *) (*env)->GetDirectBufferAddress(env, buf) + pos;
	int n;
	/* MSB layout: 2-byte samples are shorts, 4-byte ones full-scale ints */
	if (s->sampleSize == 2)
		n = s->channels == 1
			? lame_encode_buffer(s->lame, (short *) in, (short *) in, frames, s->mp3, s->size)
			: lame_encode_buffer_interleaved(s->lame, (short *) in, frames, s->mp3, s->size);
	else
		n = s->channels == 1
			? lame_encode_buffer_int(s->lame, (int *) in, (int *) in, frames, s->mp3, s->size)
			: lame_encode_buffer_interleaved_int(s->lame, (int *) in, frames, s->mp3, s->size);
	emit(env, s, n, frames);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_LameStream_finish(JNIEnv *env,
	jobject obj, jlong handle)
{
	lamestream *s = (lamestream *) (intptr_t) handle;
	if (!emit(env, s, lame_encode_flush(s->lame, s->mp3, s->size), 0) || s->file == NULL)
		return;
	lame_mp3_tags_fid(s->lame, s->file);
	if (ferror(s->file) || fflush(s->file) != 0)
		klip_throwIO(env, "cannot write the MP3 file");
}
