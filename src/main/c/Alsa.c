/* Alsa natives: one open PCM for playback or capture, over alsa-lib. */
#include <errno.h>
#include <stdint.h>
#include <stdlib.h>
#include <alsa/asoundlib.h>
#include "Library.h"
#include "net_elverel_klipspringer_alsa_Alsa.h"

#define PCM(handle) ((snd_pcm_t *) (intptr_t) (handle))

/* alsa-lib's messages are left out; failures reach Java as exceptions */
static void quiet(const char *file, int line, const char *function, int err, const char *fmt, ...)
{
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_Alsa_alsaInit(JNIEnv *env, jclass cls)
{
	snd_lib_error_set_handler(quiet);
}

static void throwAlsa(JNIEnv *env, int err)
{
	klip_throwCode(env, err, snd_strerror(err));
}

/* Recovers from an underrun, overrun or suspend; a capture stream is started again, since
 * Tuner waits for frames before it reads. */
static int recover(snd_pcm_t *pcm, int err)
{
	err = snd_pcm_recover(pcm, err, 1);
	if (err >= 0 && snd_pcm_stream(pcm) == SND_PCM_STREAM_CAPTURE)
		err = snd_pcm_start(pcm);
	return err;
}

static int recoverable(int err)
{
	return err == -EPIPE || err == -ESTRPIPE;
}

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_alsa_Alsa_open(JNIEnv *env, jobject obj,
	jbyteArray nameZ, jboolean input, jint bufferTime, jboolean sign, jint rate, jint bips,
	jint channels, jint fs, jboolean bigend)
{
	char *name = klip_string(env, nameZ);
	snd_pcm_t *pcm;
	snd_pcm_hw_params_t *params;
	snd_pcm_format_t format = snd_pcm_build_linear_format(bips, fs / channels * 8, !sign, bigend);
	unsigned int time = bufferTime;
	int err;
	if (name == NULL)
		return 0;
	err = snd_pcm_open(&pcm, name, input ? SND_PCM_STREAM_CAPTURE : SND_PCM_STREAM_PLAYBACK, 0);
	free(name);
	if (err < 0) {
		throwAlsa(env, err);
		return 0;
	}
	snd_pcm_hw_params_alloca(&params);
	if ((err = snd_pcm_hw_params_any(pcm, params)) < 0
		|| (err = snd_pcm_hw_params_set_access(pcm, params, SND_PCM_ACCESS_RW_INTERLEAVED)) < 0
		/* an unknown format has no width; a known one may not fill its container */
		|| (err = snd_pcm_format_physical_width(format) != fs / channels * 8 ? -EINVAL
			: snd_pcm_hw_params_set_format(pcm, params, format)) < 0
		|| (err = snd_pcm_hw_params_set_channels(pcm, params, channels)) < 0
		|| (err = snd_pcm_hw_params_set_rate(pcm, params, rate, 0)) < 0
		|| (err = snd_pcm_hw_params_set_buffer_time_near(pcm, params, &time, NULL)) < 0
		|| (err = snd_pcm_hw_params(pcm, params)) < 0
		/* capture runs from here on, since Tuner waits for frames before it reads */
		|| (input && (err = snd_pcm_start(pcm)) < 0)) {
		snd_pcm_close(pcm);
		throwAlsa(env, err);
		return 0;
	}
	return (jlong) (intptr_t) pcm;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_Alsa_close(JNIEnv *env, jobject obj,
	jlong pcm)
{
	snd_pcm_close(PCM(pcm));
}

/* moves frames between the PCM and the direct buffer, recovering up to attempts times */
static jint transfer(JNIEnv *env, jlong handle, jobject buffer, jint offset, jint frames,
	jint attempts, int input)
{
	snd_pcm_t *pcm = PCM(handle);
	char *data = (*env)->GetDirectBufferAddress(env, buffer);
	snd_pcm_sframes_t n;
	jint done = 0;
	if (data == NULL) {
		klip_throwIO(env, "not a direct buffer");
		return 0;
	}
	data += offset;
	while (done < frames) {
		char *at = data + snd_pcm_frames_to_bytes(pcm, done);
		n = input ? snd_pcm_readi(pcm, at, frames - done) : snd_pcm_writei(pcm, at, frames - done);
		if (n < 0) {
			if (recoverable(n) && attempts-- > 0 && (n = recover(pcm, n)) >= 0)
				continue;
			throwAlsa(env, n);
			return done;
		}
		if (n == 0)
			break;
		done += n;
	}
	return done;
}

JNIEXPORT jint JNICALL Java_net_elverel_klipspringer_alsa_Alsa_write(JNIEnv *env, jobject obj,
	jlong pcm, jobject buffer, jint offset, jint frames, jint recoveryAttempts)
{
	return transfer(env, pcm, buffer, offset, frames, recoveryAttempts, 0);
}

JNIEXPORT jint JNICALL Java_net_elverel_klipspringer_alsa_Alsa_read(JNIEnv *env, jobject obj,
	jlong pcm, jobject buffer, jint offset, jint frames, jint recoveryAttempts)
{
	return transfer(env, pcm, buffer, offset, frames, recoveryAttempts, 1);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_Alsa_pause(JNIEnv *env, jobject obj,
	jlong pcm, jint flag)
{
	int err = snd_pcm_pause(PCM(pcm), flag);
	if (err < 0)
		throwAlsa(env, err);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_Alsa_drain(JNIEnv *env, jobject obj,
	jlong pcm)
{
	int err = snd_pcm_drain(PCM(pcm));
	if (err < 0)
		throwAlsa(env, err);
}

JNIEXPORT jint JNICALL Java_net_elverel_klipspringer_alsa_Alsa_availableFrames(JNIEnv *env,
	jobject obj, jlong handle, jint recoveryAttempts)
{
	snd_pcm_t *pcm = PCM(handle);
	snd_pcm_sframes_t n;
	while ((n = snd_pcm_avail(pcm)) < 0) {
		if (!recoverable(n) || recoveryAttempts-- <= 0 || (n = recover(pcm, n)) < 0) {
			throwAlsa(env, n);
			return 0;
		}
	}
	return n;
}

JNIEXPORT jint JNICALL Java_net_elverel_klipspringer_alsa_Alsa_bufferFrames(JNIEnv *env,
	jobject obj, jlong pcm)
{
	snd_pcm_hw_params_t *params;
	snd_pcm_uframes_t frames;
	int err;
	snd_pcm_hw_params_alloca(&params);
	if ((err = snd_pcm_hw_params_current(PCM(pcm), params)) < 0
		|| (err = snd_pcm_hw_params_get_buffer_size(params, &frames)) < 0) {
		throwAlsa(env, err);
		return 0;
	}
	return frames;
}
