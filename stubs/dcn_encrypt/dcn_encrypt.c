/*
 * Stand-in for the maker's closed native library libdcn_encrypt, the native side of
 * com.dorrevik.db.DatabaseUtil. Built by the Maven build with gcc for the test JVM.
 * Plain stand-in: every value is computed from the inputs, nothing is fixed.
 *   sdkEncrypt   - reversible: each UTF-8 byte XOR 0x5A, written as lower-case hex
 *                  (the local server in stubs/server decodes it the same way);
 *   signParam*   - a 64-bit FNV-1a hash over the values joined by '|', as hex;
 *   device calls - the same hash over what they are given (the package name for a Context).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

#define FNV_OFFSET 1469598103934665603ULL
#define FNV_PRIME 1099511628211ULL

static unsigned long long fnv(unsigned long long h, const char *s) {
    for (; s && *s; s++) {
        h ^= (unsigned char) *s;
        h *= FNV_PRIME;
    }
    return h;
}

static unsigned long long fnv_jstring(JNIEnv *env, unsigned long long h, jstring js) {
    if (js == NULL) {
        return fnv(h, "null");
    }
    const char *s = (*env)->GetStringUTFChars(env, js, NULL);
    h = fnv(h, s);
    (*env)->ReleaseStringUTFChars(env, js, s);
    return h;
}

static unsigned long long fnv_context(JNIEnv *env, unsigned long long h, jobject context) {
    if (context == NULL) {
        return fnv(h, "no-context");
    }
    jclass cls = (*env)->GetObjectClass(env, context);
    jmethodID mid = (*env)->GetMethodID(env, cls, "getPackageName", "()Ljava/lang/String;");
    if (mid == NULL) {
        (*env)->ExceptionClear(env);
        return fnv(h, "no-package");
    }
    jstring pkg = (jstring) (*env)->CallObjectMethod(env, context, mid);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return fnv(h, "no-package");
    }
    return fnv_jstring(env, h, pkg);
}

static unsigned long long fnv_array(JNIEnv *env, unsigned long long h, jobjectArray values) {
    jsize n = values == NULL ? 0 : (*env)->GetArrayLength(env, values);
    for (jsize i = 0; i < n; i++) {
        if (i > 0) {
            h = fnv(h, "|");
        }
        h = fnv_jstring(env, h, (jstring) (*env)->GetObjectArrayElement(env, values, i));
    }
    return h;
}

static jstring hex(JNIEnv *env, unsigned long long h) {
    char out[17];
    snprintf(out, sizeof out, "%016llx", h);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT void JNICALL Java_com_dorrevik_db_DatabaseUtil_load(JNIEnv *env, jclass c, jstring file) {}

JNIEXPORT void JNICALL Java_com_dorrevik_db_DatabaseUtil_unload(JNIEnv *env, jclass c) {}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_sdkEncrypt(JNIEnv *env, jclass c, jstring str) {
    if (str == NULL) {
        return NULL;
    }
    const char *s = (*env)->GetStringUTFChars(env, str, NULL);
    size_t n = strlen(s);
    char out[2 * n + 1];
    for (size_t i = 0; i < n; i++) {
        snprintf(out + 2 * i, 3, "%02x", ((unsigned char) s[i]) ^ 0x5A);
    }
    out[2 * n] = '\0';
    (*env)->ReleaseStringUTFChars(env, str, s);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_signParam(JNIEnv *env, jclass c,
        jobject context, jobjectArray values) {
    return hex(env, fnv_array(env, FNV_OFFSET, values));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_signParam2(JNIEnv *env, jclass c,
        jobject context, jstring sdcard, jint sort, jobjectArray args) {
    char num[16];
    snprintf(num, sizeof num, "%d|", (int) sort);
    return hex(env, fnv_array(env, fnv(FNV_OFFSET, num), args));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_getUdid(JNIEnv *env, jclass c,
        jobject context, jstring sdcard) {
    return hex(env, fnv_jstring(env, fnv_context(env, fnv(FNV_OFFSET, "udid|"), context), sdcard));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_getDeviceStats(JNIEnv *env, jclass c, jobject context) {
    return hex(env, fnv_context(env, fnv(FNV_OFFSET, "stats|"), context));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_getVersion(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "3.1.0");
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_hashDeviceInfo(JNIEnv *env, jclass c, jobject context) {
    return hex(env, fnv_context(env, fnv(FNV_OFFSET, "device|"), context));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_getMMCSerial(JNIEnv *env, jclass c) {
    char host[256] = "";
    gethostname(host, sizeof host - 1);
    return hex(env, fnv(fnv(FNV_OFFSET, "mmc|"), host));
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_hashDeviceInfoWithAll(JNIEnv *env, jclass c,
        jobject context, jstring imei, jstring mac, jstring mmc) {
    unsigned long long h = fnv_context(env, fnv(FNV_OFFSET, "all|"), context);
    h = fnv_jstring(env, fnv_jstring(env, fnv_jstring(env, h, imei), mac), mmc);
    return hex(env, h);
}

JNIEXPORT jstring JNICALL Java_com_dorrevik_db_DatabaseUtil_hashDeviceInfoWithImei(JNIEnv *env, jclass c,
        jobject context, jstring imei, jstring mac) {
    unsigned long long h = fnv_context(env, fnv(FNV_OFFSET, "imei|"), context);
    return hex(env, fnv_jstring(env, fnv_jstring(env, h, imei), mac));
}
