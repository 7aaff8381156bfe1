/*
 * native_utils: the native half of com.lannetro.utils.NativeUtils.
 *
 * generatePin(challenge, id) and generateResponse(pin, token, salt, secret) are deterministic
 * keyed mixes of their inputs. The phone derives the bridge PIN from the beacon's challenge and
 * id with generatePin; the converter computes the same function to check it.
 */
#include <jni.h>
#include <stdint.h>
#include <stddef.h>

/* the project key that every mix starts from ("lannetro") */
static const uint64_t MIX_KEY = 0x6C616E6E6574726FULL;

/* one round of a 64-bit finaliser (splitmix64) */
static uint64_t mix64(uint64_t z)
{
    z += 0x9E3779B97F4A7C15ULL;
    z = (z ^ (z >> 30)) * 0xBF58476D1CE4E5B9ULL;
    z = (z ^ (z >> 27)) * 0x94D049BB133111EBULL;
    return z ^ (z >> 31);
}

/* absorbs the bytes of a Java array into the state; a null array counts as empty */
static uint64_t absorb(JNIEnv *env, uint64_t state, jbyteArray array)
{
    if (array == NULL)
        return mix64(state);

    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    if (bytes == NULL)
        return mix64(state);

    for (jsize i = 0; i < length; i++)
        state = mix64(state ^ ((uint64_t) (uint8_t) bytes[i] | ((uint64_t) i << 8)));

    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
    /* the length closes the block, so a byte moved from one array to the next changes the result */
    return mix64(state ^ ((uint64_t) length << 32));
}

/* the 32-bit PIN for a bridge, from its advertised challenge and id */
JNIEXPORT jlong JNICALL Java_com_lannetro_utils_NativeUtils_generatePin(JNIEnv *env, jclass cls, jlong challenge, jlong id)
{
    (void) env;
    (void) cls;
    uint64_t state = mix64(MIX_KEY ^ (uint64_t) challenge);
    state = mix64(state ^ ((uint64_t) id * 0xD6E8FEB86659FD93ULL));
    return (jlong) (state & 0xFFFFFFFFULL);
}

/* a 16-byte response keyed by the PIN and token over the salt and the secret */
JNIEXPORT jbyteArray JNICALL Java_com_lannetro_utils_NativeUtils_generateResponse(JNIEnv *env, jclass cls, jlong pin, jlong token, jbyteArray salt, jbyteArray secret)
{
    (void) cls;
    uint64_t state = mix64(MIX_KEY ^ (uint64_t) pin);
    state = mix64(state ^ (uint64_t) token);
    state = absorb(env, state, salt);
    state = absorb(env, state, secret);

    jbyte out[16];
    for (int i = 0; i < 2; i++) {
        uint64_t word = mix64(state + (uint64_t) i);
        for (int b = 0; b < 8; b++)
            out[i * 8 + b] = (jbyte) (word >> (8 * b));
    }

    jbyteArray result = (*env)->NewByteArray(env, 16);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, 16, out);
    return result;
}
