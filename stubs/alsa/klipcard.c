/*
 * Stand-in for a sound card, for machines without one. Preloaded (LD_PRELOAD) into a program
 * using alsa-lib, it answers alsa-lib's card and control calls as if card 0 with one PCM device 0,
 * holding one playback and one capture subdevice, were present. The control structures are the
 * kernel's, as the card's driver would fill them. Control names other than "hw:0" go to the real
 * alsa-lib, and so do alsa-lib's own opens of a control (its mixer), which would use the handle
 * beyond these calls. The PCMs of the card come from klipcard.conf.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sound/asound.h>

/* the control handle of card 0; only its address is used */
static char card0;

/* alsa-lib's own function of that name; alsa-lib is loaded by whoever calls these */
static void *real(const char *fn)
{
	void *lib = dlopen("libasound.so.2", RTLD_LAZY | RTLD_NOLOAD), *f;
	if (lib == NULL)
		return NULL;
	f = dlsym(lib, fn);
	dlclose(lib);
	return f;
}

/* alsa-lib's own control call of that name, on a handle and one more argument */
#define REAL(fn, ctl, arg) ((int (*)(void *, void *)) real(fn))(ctl, arg)

static void copy(unsigned char *dst, size_t size, const char *src)
{
	snprintf((char *) dst, size, "%s", src);
}

int snd_card_next(int *card)
{
	if (card == NULL)
		return -EINVAL;
	*card = *card < 0 ? 0 : -1;
	return 0;
}

/* whether the caller's code lies in alsa-lib */
static int inAlsaLib(void *caller)
{
	Dl_info lib, from;
	return dladdr(real("snd_ctl_open"), &lib) && dladdr(caller, &from)
		&& lib.dli_fbase == from.dli_fbase;
}

int snd_ctl_open(void **ctl, const char *name, int mode)
{
	if (strcmp(name, "hw:0") != 0 || inAlsaLib(__builtin_return_address(0)))
		return ((int (*)(void **, const char *, int)) real("snd_ctl_open"))(ctl, name, mode);
	*ctl = &card0;
	return 0;
}

int snd_ctl_close(void *ctl)
{
	return ctl == &card0 ? 0 : ((int (*)(void *)) real("snd_ctl_close"))(ctl);
}

int snd_ctl_card_info(void *ctl, struct snd_ctl_card_info *info)
{
	if (ctl != &card0)
		return REAL("snd_ctl_card_info", ctl, info);
	memset(info, 0, sizeof *info);
	info->card = 0;
	copy(info->id, sizeof info->id, "Klipcard");
	copy(info->driver, sizeof info->driver, "Klipcard");
	copy(info->name, sizeof info->name, "Klipcard");
	copy(info->longname, sizeof info->longname, "Klipcard file-backed sound card");
	copy(info->mixername, sizeof info->mixername, "Klipcard");
	return 0;
}

int snd_ctl_pcm_next_device(void *ctl, int *device)
{
	if (ctl != &card0)
		return REAL("snd_ctl_pcm_next_device", ctl, device);
	*device = *device < 0 ? 0 : -1;
	return 0;
}

int snd_ctl_pcm_info(void *ctl, struct snd_pcm_info *info)
{
	unsigned int device = info->device, subdevice = info->subdevice;
	int stream = info->stream;
	if (ctl != &card0)
		return REAL("snd_ctl_pcm_info", ctl, info);
	if (device != 0 || stream < SNDRV_PCM_STREAM_PLAYBACK || stream > SNDRV_PCM_STREAM_CAPTURE)
		return -ENOENT;
	if (subdevice != 0)
		return -ENXIO;
	memset(info, 0, sizeof *info);
	info->device = device;
	info->stream = stream;
	info->card = 0;
	copy(info->id, sizeof info->id, "Klipcard PCM");
	copy(info->name, sizeof info->name, "Klipcard PCM");
	copy(info->subname, sizeof info->subname, "subdevice #0");
	info->dev_class = SNDRV_PCM_CLASS_GENERIC;
	info->subdevices_count = 1;
	info->subdevices_avail = 1;
	return 0;
}
