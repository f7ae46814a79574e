/*
 * Native library "processor" behind com.torledex.shuv.NativeLib.
 * Voice: one 320-sample frame of 8 kHz 16-bit audio is coded as two 160-sample GSM 06.10 frames
 * (libgsm), 66 bytes placed after the packet's 4-byte counter, so a voice packet is 70 bytes.
 * MP3: 44.1 kHz mono 16-bit PCM (little-endian bytes, as AudioRecord gives) is encoded with libmp3lame.
 */
#include <jni.h>
#include <string.h>
#include <gsm.h>
#include <lame/lame.h>

#define FRAME 320
#define HEADER 4
#define PACKET (HEADER + 2 * sizeof(gsm_frame))

/* One call at a time: the encoder is used by the recording thread, the decoder by the UDP thread. */
static gsm encoder, decoder;

static void release(void) {
    if (encoder) gsm_destroy(encoder);
    if (decoder) gsm_destroy(decoder);
    encoder = decoder = NULL;
}

JNIEXPORT void JNICALL Java_com_torledex_shuv_NativeLib_init(JNIEnv *env, jobject self, jbyteArray first, jbyteArray second, jbyteArray third) {
    release();
    encoder = gsm_create();
    decoder = gsm_create();
}

JNIEXPORT void JNICALL Java_com_torledex_shuv_NativeLib_deInit(JNIEnv *env, jobject self) {
    release();
}

/* Encodes samples[0..319] into output[4..69] (bytes 0-3 are the counter the caller wrote); muted
 * sends silence so the stream keeps going. Returns the packet length, 70. */
JNIEXPORT jshort JNICALL Java_com_torledex_shuv_NativeLib_outgoing(JNIEnv *env, jobject self, jshortArray samples, jbyteArray output, jboolean muted, jint seq) {
    gsm_signal pcm[FRAME];
    gsm_byte out[2 * sizeof(gsm_frame)];
    if (muted)
        memset(pcm, 0, sizeof(pcm));
    else
        (*env)->GetShortArrayRegion(env, samples, 0, FRAME, pcm);
    gsm_encode(encoder, pcm, out);
    gsm_encode(encoder, pcm + FRAME / 2, out + sizeof(gsm_frame));
    (*env)->SetByteArrayRegion(env, output, HEADER, sizeof(out), (jbyte *) out);
    return PACKET;
}

/* Decodes a whole packet (counter included) into samples[0..319]. Returns 320, or 0 when the
 * payload is not GSM. */
JNIEXPORT jshort JNICALL Java_com_torledex_shuv_NativeLib_incoming(JNIEnv *env, jobject self, jbyteArray input, jshortArray samples) {
    gsm_byte in[2 * sizeof(gsm_frame)];
    gsm_signal pcm[FRAME];
    (*env)->GetByteArrayRegion(env, input, HEADER, sizeof(in), (jbyte *) in);
    if (gsm_decode(decoder, in, pcm) < 0 || gsm_decode(decoder, in + sizeof(gsm_frame), pcm + FRAME / 2) < 0)
        return 0;
    (*env)->SetShortArrayRegion(env, samples, 0, FRAME, pcm);
    return FRAME;
}

/* Encodes inputLength bytes of PCM into output and returns the MP3's length. */
JNIEXPORT jint JNICALL Java_com_torledex_shuv_NativeLib_encodeMP3(JNIEnv *env, jobject self, jbyteArray input, jint inputLength, jbyteArray output, jint outputLength) {
    jbyte *pcm = (*env)->GetByteArrayElements(env, input, NULL);
    jbyte *mp3 = (*env)->GetByteArrayElements(env, output, NULL);
    lame_t lame = lame_init();
    int n;
    lame_set_in_samplerate(lame, 44100);
    lame_set_num_channels(lame, 1);
    lame_set_mode(lame, MONO);
    lame_init_params(lame);
    n = lame_encode_buffer(lame, (short *) pcm, NULL, inputLength / 2, (unsigned char *) mp3, outputLength);
    n += lame_encode_flush(lame, (unsigned char *) mp3 + n, outputLength - n);
    lame_close(lame);
    (*env)->ReleaseByteArrayElements(env, input, pcm, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, output, mp3, 0);
    return n;
}
