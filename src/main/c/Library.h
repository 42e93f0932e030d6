/* Shared state and helpers of the native library, set up by Library.init. */
#ifndef KLIP_LIBRARY_H
#define KLIP_LIBRARY_H

#include <jni.h>

/* subsystem bits handed over by Library.init */
extern int klip_flac, klip_lame, klip_alsa, klip_vorbis, klip_opus;

/* global references to the classes and byte orders handed over by Library.init */
extern jclass klip_Error, klip_IOException, klip_CodeIOException, klip_FileNotFound,
	klip_PictureTarget;
extern jobject klip_bigEndian, klip_littleEndian;

/* the ByteOrder object of this machine */
jobject klip_nativeOrder(void);

void klip_throwIO(JNIEnv *env, const char *msg);
void klip_throwCode(JNIEnv *env, int code, const char *msg);
void klip_throwFileNotFound(JNIEnv *env, const char *msg);
void klip_throwError(JNIEnv *env, const char *msg);

/* direct ByteBuffer over len bytes of native memory, in the given ByteOrder */
jobject klip_wrap(JNIEnv *env, void *mem, jlong len, jobject order);

/* ExternalDecoder's private callbacks metadata(IIIILjava/nio/ByteOrder;J)V and
 * write(Ljava/nio/ByteBuffer;)Z, looked up on first use: 0 with an exception pending */
extern jmethodID klip_decoderMetadata;
int klip_decoderMethods(JNIEnv *env);

/* hands len bytes of decoded samples in native order to the decoder's write: 1 when the target
 * took them, 0 when it refused, -1 with an exception pending */
int klip_decoded(JNIEnv *env, jobject decoder, void *pcm, jlong len);

/* hands len bytes of encoder output to ExternalEncodedStream.Receiver.receive with the frames
 * they carry: 0 with an exception pending */
int klip_receive(JNIEnv *env, jobject receiver, void *data, jlong len, jint frames);

/* malloc'd copy of a NUL-terminated byte array, NULL for a null array */
char *klip_string(JNIEnv *env, jbyteArray nameZ);

#endif
