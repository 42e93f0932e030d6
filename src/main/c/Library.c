/* Native core: init, support mask, version and helpers shared by the subsystems. */
#include <stdlib.h>
#include <string.h>
#include "Library.h"
#include "net_elverel_klipspringer_codec_Library.h"

#ifndef KLIP_VERSION
#define KLIP_VERSION "unknown"
#endif

int klip_flac, klip_lame, klip_alsa, klip_vorbis, klip_opus;
jclass klip_Error, klip_IOException, klip_CodeIOException, klip_FileNotFound,
	klip_PictureTarget;
jobject klip_bigEndian, klip_littleEndian;
jmethodID klip_decoderMetadata;
static jmethodID klip_decoderWrite, orderMethod, codeIOExceptionInit;

JNIEXPORT void JNICALL Java_net_elverel_klipspringer_codec_Library_init(JNIEnv *env, jclass cls,
	jint flacId, jint lameId, jint alsaId, jint vorbisId, jint opusId,
	jclass byteBuffer, jclass error, jclass ioException, jclass codeIoException,
	jclass fileNotFound, jclass pictureTarget, jobject bigEndian, jobject littleEndian)
{
	klip_flac = flacId;
	klip_lame = lameId;
	klip_alsa = alsaId;
	klip_vorbis = vorbisId;
	klip_opus = opusId;
	klip_Error = (*env)->NewGlobalRef(env, error);
	klip_IOException = (*env)->NewGlobalRef(env, ioException);
	klip_CodeIOException = (*env)->NewGlobalRef(env, codeIoException);
	klip_FileNotFound = (*env)->NewGlobalRef(env, fileNotFound);
	klip_PictureTarget = (*env)->NewGlobalRef(env, pictureTarget);
	klip_bigEndian = (*env)->NewGlobalRef(env, bigEndian);
	klip_littleEndian = (*env)->NewGlobalRef(env, littleEndian);
	orderMethod = (*env)->GetMethodID(env, byteBuffer, "order",
		"(Ljava/nio/ByteOrder;)Ljava/nio/ByteBuffer;");
	codeIOExceptionInit = (*env)->GetMethodID(env, codeIoException, "<init>",
		"(ILjava/lang/String;)V");
}

JNIEXPORT jint JNICALL Java_net_elverel_klipspringer_codec_Library_support(JNIEnv *env, jclass cls)
{
	return klip_flac | klip_lame | klip_alsa | klip_vorbis | klip_opus;
}

JNIEXPORT jstring JNICALL Java_net_elverel_klipspringer_codec_Library_version(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, KLIP_VERSION);
}

jobject klip_nativeOrder(void)
{
	const union { short s; char c; } probe = { 1 };
	return probe.c ? klip_littleEndian : klip_bigEndian;
}

void klip_throwIO(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, klip_IOException, msg);
}

void klip_throwCode(JNIEnv *env, int code, const char *msg)
{
	jstring jmsg = (*env)->NewStringUTF(env, msg);
	jobject ex;
	if (jmsg == NULL)
		return;
	ex = (*env)->NewObject(env, klip_CodeIOException, codeIOExceptionInit, code, jmsg);
	if (ex != NULL)
		(*env)->Throw(env, ex);
}

void klip_throwFileNotFound(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, klip_FileNotFound, msg);
}

void klip_throwError(JNIEnv *env, const char *msg)
{
	(*env)->ThrowNew(env, klip_Error, msg);
}

jobject klip_wrap(JNIEnv *env, void *mem, jlong len, jobject order)
{
	jobject buf = (*env)->NewDirectByteBuffer(env, mem, len);
	if (buf == NULL)
		return NULL;
	/* order() returns the same buffer */
	(*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, buf, orderMethod, order));
	return (*env)->ExceptionCheck(env) ? NULL : buf;
}

char *klip_string(JNIEnv *env, jbyteArray nameZ)
{
	jsize len;
	char *s;
	if (nameZ == NULL)
		return NULL;
	len = (*env)->GetArrayLength(env, nameZ);
	s = malloc(len + 1);
	if (s == NULL) {
		klip_throwIO(env, "out of memory");
		return NULL;
	}
	(*env)->GetByteArrayRegion(env, nameZ, 0, len, (jbyte *) s);
	s[len] = 0;
	return s;
}

int klip_decoderMethods(JNIEnv *env)
{
	jclass cls;
	if (klip_decoderWrite != NULL)
		return 1;
	cls = (*env)->FindClass(env, "net/elverel/klipspringer/codec/ExternalDecoder");
	if (cls == NULL || (klip_decoderMetadata = (*env)->GetMethodID(env, cls, "metadata",
			"(IIIILjava/nio/ByteOrder;J)V")) == NULL)
		return 0;
	klip_decoderWrite = (*env)->GetMethodID(env, cls, "write", "(Ljava/nio/ByteBuffer;)Z");
	return klip_decoderWrite != NULL;
}

int klip_decoded(JNIEnv *env, jobject decoder, void *pcm, jlong len)
{
	jobject buf = klip_wrap(env, pcm, len, klip_nativeOrder());
	jboolean r;
	if (buf == NULL)
		return -1;
	r = (*env)->CallBooleanMethod(env, decoder, klip_decoderWrite, buf);
	(*env)->DeleteLocalRef(env, buf);
	return (*env)->ExceptionCheck(env) ? -1 : r != JNI_FALSE;
}

int klip_receive(JNIEnv *env, jobject receiver, void *data, jlong len, jint frames)
{
	static jmethodID receive;
	jobject buf;
	if (receive == NULL && (receive = (*env)->GetMethodID(env,
			(*env)->GetObjectClass(env, receiver), "receive", "(Ljava/nio/ByteBuffer;I)V")) == NULL)
		return 0;
	if ((buf = klip_wrap(env, data, len, klip_nativeOrder())) == NULL)
		return 0;
	(*env)->CallVoidMethod(env, receiver, receive, buf, frames);
	(*env)->DeleteLocalRef(env, buf);
	return !(*env)->ExceptionCheck(env);
}
