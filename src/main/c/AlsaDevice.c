/* AlsaDevice natives: the cards' PCM devices of one direction, and the formats of one PCM. */
#include <stdio.h>
#include <stdlib.h>
#include <alsa/asoundlib.h>
#include "Library.h"
#include "net_elverel_klipspringer_alsa_AlsaDevice.h"

/* reports each PCM device of one card that has a stream of that direction; 0 on a pending exception */
static int collectCard(JNIEnv *env, jobject dc, jmethodID add, int card, snd_pcm_stream_t stream,
	snd_ctl_card_info_t *cardInfo, snd_pcm_info_t *pcmInfo)
{
	char name[32];
	snd_ctl_t *ctl;
	jstring cardName, deviceName;
	int device = -1, count, sub;
	snprintf(name, sizeof name, "hw:%d", card);
	if (snd_ctl_open(&ctl, name, 0) < 0)
		return 1;
	if (snd_ctl_card_info(ctl, cardInfo) < 0) {
		snd_ctl_close(ctl);
		return 1;
	}
	cardName = (*env)->NewStringUTF(env, snd_ctl_card_info_get_name(cardInfo));
	while (cardName != NULL && snd_ctl_pcm_next_device(ctl, &device) >= 0 && device >= 0) {
		snd_pcm_info_set_device(pcmInfo, device);
		snd_pcm_info_set_subdevice(pcmInfo, 0);
		snd_pcm_info_set_stream(pcmInfo, stream);
		/* -ENOENT: no stream of this direction */
		if (snd_ctl_pcm_info(ctl, pcmInfo) < 0)
			continue;
		deviceName = (*env)->NewStringUTF(env, snd_pcm_info_get_name(pcmInfo));
		if (deviceName == NULL)
			break;
		count = snd_pcm_info_get_subdevices_count(pcmInfo);
		if (count == 1)
			(*env)->CallVoidMethod(env, dc, add, cardName, deviceName, card, device, -1);
		for (sub = 0; count > 1 && sub < count && !(*env)->ExceptionCheck(env); sub++)
			(*env)->CallVoidMethod(env, dc, add, cardName, deviceName, card, device, sub);
		(*env)->DeleteLocalRef(env, deviceName);
		if ((*env)->ExceptionCheck(env))
			break;
	}
	snd_ctl_close(ctl);
	if (cardName != NULL)
		(*env)->DeleteLocalRef(env, cardName);
	return !(*env)->ExceptionCheck(env);
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_AlsaDevice_collectDevices(JNIEnv *env,
	jclass cls, jobject dc, jboolean input)
{
	jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dc), "addDevices",
		"(Ljava/lang/String;Ljava/lang/String;III)V");
	snd_ctl_card_info_t *cardInfo;
	snd_pcm_info_t *pcmInfo;
	int card = -1;
	if (add == NULL)
		return;
	snd_ctl_card_info_alloca(&cardInfo);
	snd_pcm_info_alloca(&pcmInfo);
	while (snd_card_next(&card) >= 0 && card >= 0)
		if (!collectCard(env, dc, add, card,
				input ? SND_PCM_STREAM_CAPTURE : SND_PCM_STREAM_PLAYBACK, cardInfo, pcmInfo))
			return;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_alsa_AlsaDevice_collectFormats(JNIEnv *env,
	jclass cls, jbyteArray nameZ, jobject device, jboolean input)
{
	jclass dev = (*env)->GetObjectClass(env, device);
	jmethodID addFormat = (*env)->GetMethodID(env, dev, "addFormat", "(ZIIZ)V");
	jmethodID addRates = (*env)->GetMethodID(env, dev, "addRates", "(II)V");
	jmethodID addChannels = (*env)->GetMethodID(env, dev, "addChannels", "(II)V");
	jmethodID setPausable = (*env)->GetMethodID(env, dev, "setPausable", "(Z)V");
	char *name;
	snd_pcm_t *pcm;
	snd_pcm_hw_params_t *params;
	snd_pcm_format_t f;
	unsigned int min, max;
	int err, width, bytes, sign, bigend;
	if (setPausable == NULL || addChannels == NULL || addRates == NULL || addFormat == NULL
		|| (name = klip_string(env, nameZ)) == NULL)
		return;
	err = snd_pcm_open(&pcm, name, input ? SND_PCM_STREAM_CAPTURE : SND_PCM_STREAM_PLAYBACK,
		SND_PCM_NONBLOCK);
	free(name);
	if (err < 0) {
		klip_throwCode(env, err, snd_strerror(err));
		return;
	}
	snd_pcm_hw_params_alloca(&params);
	if ((err = snd_pcm_hw_params_any(pcm, params)) < 0) {
		snd_pcm_close(pcm);
		klip_throwCode(env, err, snd_strerror(err));
		return;
	}
	for (f = 0; f <= SND_PCM_FORMAT_LAST && !(*env)->ExceptionCheck(env); f++) {
		if (!snd_pcm_format_linear(f) || snd_pcm_hw_params_test_format(pcm, params, f) < 0)
			continue;
		width = snd_pcm_format_width(f);
		bytes = snd_pcm_format_physical_width(f) / 8;
		sign = snd_pcm_format_signed(f) == 1;
		bigend = snd_pcm_format_big_endian(f) == 1;
		/* only the formats Alsa.open builds from these values; this leaves out DSD */
		if (snd_pcm_build_linear_format(width, bytes * 8, !sign, bigend) == f)
			(*env)->CallVoidMethod(env, device, addFormat, sign, width, bytes, bigend);
	}
	if (!(*env)->ExceptionCheck(env)) {
		snd_pcm_hw_params_get_rate_min(params, &min, NULL);
		snd_pcm_hw_params_get_rate_max(params, &max, NULL);
		(*env)->CallVoidMethod(env, device, addRates, (jint) min, (jint) max);
	}
	if (!(*env)->ExceptionCheck(env)) {
		snd_pcm_hw_params_get_channels_min(params, &min);
		snd_pcm_hw_params_get_channels_max(params, &max);
		(*env)->CallVoidMethod(env, device, addChannels, (jint) min, (jint) max);
	}
	if (!(*env)->ExceptionCheck(env))
		(*env)->CallVoidMethod(env, device, setPausable,
			(jboolean) snd_pcm_hw_params_can_pause(params));
	snd_pcm_close(pcm);
}
