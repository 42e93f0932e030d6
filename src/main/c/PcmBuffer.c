/* PcmBuffer natives: sample conversion into, and mono mixing within, a direct buffer. */
#include <stdlib.h>
#include <stdint.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_PcmBuffer.h"

typedef struct {
	unsigned char *data;
	int channels, bigend, sign, flip, shift, mask;
} pcmbuf;

JNIEXPORT jlong JNICALL Java_net_elverel_klipspringer_codec_PcmBuffer_create(JNIEnv *env,
	jobject obj, jobject buf, jint channels, jboolean dSigned, jboolean dBigend,
	jint sign, jint extendSign, jint shift)
{
	pcmbuf *p = malloc(sizeof *p);
	if (p == NULL) {
		klip_throwError(env, "out of memory");
		return 0;
	}
	p->data = (*env)->GetDirectBufferAddress(env, buf);
	p->channels = channels;
	p->bigend = dBigend;
	p->sign = sign;
	p->flip = dSigned ? 0 : sign;
	p->shift = shift;
	/* LSB layout keeps the low bits only; LSBX and MSB keep all */
	p->mask = extendSign || shift ? -1 : (int) (((uint32_t) sign << 1) - 1);
	return (jlong) (intptr_t) p;
}

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_PcmBuffer_free(JNIEnv *env,
	jobject obj, jlong handle)
{
	free((void *) (intptr_t) handle);
}

static uint32_t load(const unsigned char *b, int ss, int bigend)
{
	uint32_t v = 0;
	int i;
	for (i = 0; i < ss; i++)
		v |= (uint32_t) b[bigend ? ss - 1 - i : i] << 8 * i;
	return v;
}

static void store(unsigned char *b, int ss, int bigend, uint32_t v)
{
	int i;
	for (i = 0; i < ss; i++)
		b[bigend ? ss - 1 - i : i] = (unsigned char) (v >> 8 * i);
}

/* value of a destination sample, as PcmBuffer.getSample reads it */
static int32_t decode(const pcmbuf *p, const unsigned char *b, int ss)
{
	uint32_t v = load(b, ss, p->bigend) >> p->shift ^ p->flip;
	return (int32_t) (v | -(v & p->sign));
}

/* a value encoded as PcmBuffer.putSample writes it */
static void encode(const pcmbuf *p, unsigned char *b, int ss, int32_t val)
{
	store(b, ss, p->bigend, ((uint32_t) val ^ p->flip) << p->shift & p->mask);
}

static void put(JNIEnv *env, jlong handle, int dss, jobject src, jint pos, jboolean signedIn,
	jint ss, jboolean bigend, jint dpos, jint samples)
{
	const pcmbuf *p = (const pcmbuf *) (intptr_t) handle;
	const unsigned char *in = (const unsigned char *) (*env)->GetDirectBufferAddress(env, src) + pos;
	unsigned char *out = p->data + dpos;
	uint32_t low = ((uint32_t) p->sign << 1) - 1, flipIn = signedIn ? 0 : p->sign;
	jint i;
	for (i = 0; i < samples; i++, in += ss, out += dss) {
		uint32_t v = (load(in, ss, bigend) & low) ^ flipIn;
		encode(p, out, dss, (int32_t) (v | -(v & p->sign)));
	}
}

static void monomix(JNIEnv *env, jlong handle, int ss, jint dpos, jint frames)
{
	const pcmbuf *p = (const pcmbuf *) (intptr_t) handle;
	unsigned char *frame;
	int c, fs;
	jint f;
	/* PcmBuffer gives a nondirect buffer no handle */
	if (p == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"),
			"monomix unsupported for nondirect buffer");
		return;
	}
	frame = p->data + dpos;
	fs = ss * p->channels;
	for (f = 0; f < frames; f++, frame += fs) {
		int64_t sum = 0;
		for (c = 0; c < p->channels; c++)
			sum += decode(p, frame + c * ss, ss);
		for (c = 0; c < p->channels; c++)
			encode(p, frame + c * ss, ss, (int32_t) (sum / p->channels));
	}
}

#define SUBCLASS(N) \
JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_PcmBuffer_00024PcmBuffer##N##_put( \
	JNIEnv *env, jobject obj, jlong handle, jobject src, jint pos, jboolean signedIn, \
	jint ss, jboolean bigend, jint dpos, jint frames) \
{ \
	put(env, handle, N, src, pos, signedIn, ss, bigend, dpos, frames); \
} \
JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_PcmBuffer_00024PcmBuffer##N##_monomix( \
	JNIEnv *env, jobject obj, jlong handle, jint dpos, jint frames) \
{ \
	monomix(env, handle, N, dpos, frames); \
}

SUBCLASS(1)
SUBCLASS(2)
SUBCLASS(3)
SUBCLASS(4)
