/*
 * Stand-in for the X8 vendor's native library X8CSupport (libX8CSupport.so), which can't be had.
 * It offers the two calls of com.alrilor.x8.ble.lib.JniTool and hands the cipher to OpenSSL's
 * libcrypto: DES with an 8-byte key, two-key triple DES with a 16-byte key, in 8-byte ECB blocks.
 */
#include <jni.h>
#include <string.h>
#include <openssl/des.h>

JNIEXPORT jlong JNICALL Java_com_alrilor_x8_ble_lib_JniTool_InitIds(JNIEnv *env, jclass cls)
{
    return 0;
}

static jbyteArray byteArr(JNIEnv *env, jobject result, jfieldID field)
{
    return result == NULL ? NULL : (jbyteArray) (*env)->GetObjectField(env, result, field);
}

/* mode 0 decrypts, any other value encrypts; saltCheck is not used. */
JNIEXPORT void JNICALL Java_com_alrilor_x8_ble_lib_JniTool_dcDes(JNIEnv *env, jclass cls, jobject key,
        jobject datain, jbyte mode, jobject dataout, jbyte saltCheck)
{
    jclass resultClass = (*env)->FindClass(env, "com/alrilor/x8/ble/lib/ByteResult");
    jfieldID field = (*env)->GetFieldID(env, resultClass, "byteArr", "[B");
    jbyteArray keyArr = byteArr(env, key, field);
    jbyteArray inArr = byteArr(env, datain, field);
    if (keyArr == NULL || inArr == NULL || dataout == NULL) {
        return;
    }
    jsize keyLen = (*env)->GetArrayLength(env, keyArr);
    jsize len = (*env)->GetArrayLength(env, inArr);
    if (keyLen != 8 && keyLen != 16) {
        return;
    }
    unsigned char keyBytes[16], in[len > 0 ? len : 1], out[len > 0 ? len : 1];
    (*env)->GetByteArrayRegion(env, keyArr, 0, keyLen, (jbyte *) keyBytes);
    (*env)->GetByteArrayRegion(env, inArr, 0, len, (jbyte *) in);
    memcpy(out, in, len);

    DES_key_schedule ks1, ks2;
    DES_set_key_unchecked((const_DES_cblock *) keyBytes, &ks1);
    DES_set_key_unchecked((const_DES_cblock *) (keyBytes + (keyLen == 16 ? 8 : 0)), &ks2);
    int enc = mode == 0 ? DES_DECRYPT : DES_ENCRYPT;
    for (jsize i = 0; i + 8 <= len; i += 8) {
        if (keyLen == 8) {
            DES_ecb_encrypt((const_DES_cblock *) (in + i), (DES_cblock *) (out + i), &ks1, enc);
        } else {
            DES_ecb2_encrypt((const_DES_cblock *) (in + i), (DES_cblock *) (out + i), &ks1, &ks2, enc);
        }
    }

    jbyteArray outArr = byteArr(env, dataout, field);
    if (outArr == NULL || (*env)->GetArrayLength(env, outArr) < len) {
        outArr = (*env)->NewByteArray(env, len);
        (*env)->SetObjectField(env, dataout, field, outArr);
    }
    (*env)->SetByteArrayRegion(env, outArr, 0, len, (const jbyte *) out);
}
