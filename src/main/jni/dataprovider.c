/* Natives of cn.braverex.gridgis.geodatabase.DataProvider: the grid data header and the licence
 * check. The licence natives always refuse: no key, file, setting or date passes them. */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <strings.h>
#include <stdio.h>

#define DP "cn/braverex/gridgis/geodatabase/DataProvider"

/* Licence check: always refused (0). */
JNIEXPORT jint JNICALL Java_cn_braverex_gridgis_geodatabase_DataProvider_yhrghgkohfdasug(JNIEnv *env,
        jclass cls, jbyteArray license, jobject tele, jstring pkg, jint key1, jstring uuid, jint sign) {
    return 0;
}

static uint64_t fnv(uint64_t h, const char *s) {
    for (; s && *s; s++) {
        h ^= (unsigned char)*s;
        h *= 1099511628211ULL;
    }
    return h;
}

/* Device code: a hash of the package name, the device UUID and the variant, as 16 hex digits. */
JNIEXPORT jstring JNICALL Java_cn_braverex_gridgis_geodatabase_DataProvider_cxzvasf0(JNIEnv *env,
        jclass cls, jobject tele, jstring pkg, jstring uuid, jint variant) {
    uint64_t h = 14695981039346656037ULL;
    const char *s;
    char buf[24];
    if (pkg && (s = (*env)->GetStringUTFChars(env, pkg, NULL))) {
        h = fnv(h, s);
        (*env)->ReleaseStringUTFChars(env, pkg, s);
    }
    h = fnv(h, "/");
    if (uuid && (s = (*env)->GetStringUTFChars(env, uuid, NULL))) {
        h = fnv(h, s);
        (*env)->ReleaseStringUTFChars(env, uuid, s);
    }
    snprintf(buf, sizeof buf, "%d", (int)variant);
    h = fnv(h, buf);
    snprintf(buf, sizeof buf, "%016llX", (unsigned long long)h);
    return (*env)->NewStringUTF(env, buf);
}

/* No extra code for the refusal file. */
JNIEXPORT jstring JNICALL Java_cn_braverex_gridgis_geodatabase_DataProvider_aggewar(JNIEnv *env, jclass cls) {
    return NULL;
}

/* new String(bytes, "UTF-8").trim() */
static jstring text(JNIEnv *env, const jbyte *p, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jstring s;
    (*env)->SetByteArrayRegion(env, a, 0, n, p);
    s = (*env)->NewObject(env, sc, (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V"), a,
            (*env)->NewStringUTF(env, "UTF-8"));
    return (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, sc, "trim", "()Ljava/lang/String;"));
}

static float f32(const jbyte *p) {
    uint32_t v = (uint8_t)p[0] | (uint8_t)p[1] << 8 | (uint8_t)p[2] << 16 | (uint32_t)(uint8_t)p[3] << 24;
    float f;
    memcpy(&f, &v, 4);
    return f;
}

static short s16(const jbyte *p) {
    return (short)((uint8_t)p[0] | (uint8_t)p[1] << 8);
}

static int isname(const jbyte *p) {
    int i;
    for (i = 0; i < 12 && p[i] == ' '; i++);
    return strncasecmp((const char *)p + i, "name", 4) == 0 && (i + 4 == 12 || p[i + 4] == ' ' || p[i + 4] == 0);
}

/* Parses a grid data header (the bytes after the first 8 of the data file) into fh:
 * name 20 bytes UTF-8, unit 1, layer count 1, extent xmin ymin xmax ymax as 4 floats; per layer
 * name 20, type 1, field count 1, record length 2; per field name 12, type 1, length 2; numbers
 * little-endian. A layer's nameIndex is its field called "name", -1 without one. */
JNIEXPORT jboolean JNICALL Java_cn_braverex_gridgis_geodatabase_DataProvider_parseHeader(JNIEnv *env,
        jclass cls, jbyteArray buffer, jobject fh) {
    jsize n = (*env)->GetArrayLength(env, buffer);
    jbyte *b, *p;
    jclass hc = (*env)->GetObjectClass(env, fh);
    jclass lc = (*env)->FindClass(env, DP "$LayerParameter");
    jclass fc = (*env)->FindClass(env, DP "$FieldParameter");
    jclass ec = (*env)->FindClass(env, "cn/braverex/gridgis/geometry/Envelope");
    jmethodID mkLayer = (*env)->GetMethodID(env, hc, "createLayerParameter", "()L" DP "$LayerParameter;");
    jmethodID mkField = (*env)->GetMethodID(env, lc, "createFieldParameter", "()L" DP "$FieldParameter;");
    jobjectArray layers;
    int i, j, count, ok = 0;
    if (n < 38)
        return JNI_FALSE;
    b = (*env)->GetByteArrayElements(env, buffer, NULL);
    p = b;
    (*env)->SetObjectField(env, fh, (*env)->GetFieldID(env, hc, "mapName", "Ljava/lang/String;"), text(env, p, 20));
    (*env)->SetByteField(env, fh, (*env)->GetFieldID(env, hc, "distanceUnit", "B"), p[20]);
    (*env)->SetByteField(env, fh, (*env)->GetFieldID(env, hc, "layerCount", "B"), p[21]);
    count = (uint8_t)p[21];
    (*env)->SetObjectField(env, fh, (*env)->GetFieldID(env, hc, "fullExtent", "Lcn/braverex/gridgis/geometry/IEnvelope;"),
            (*env)->NewObject(env, ec, (*env)->GetMethodID(env, ec, "<init>", "(DDDD)V"),
                    (double)f32(p + 22), (double)f32(p + 30), (double)f32(p + 26), (double)f32(p + 34)));
    p += 38;
    layers = (*env)->NewObjectArray(env, count, lc, NULL);
    (*env)->SetObjectField(env, fh, (*env)->GetFieldID(env, hc, "layers", "[L" DP "$LayerParameter;"), layers);
    for (i = 0; i < count; i++) {
        jobject lp;
        jobjectArray fields;
        int nf, nameIndex = -1;
        if (p + 24 > b + n)
            goto end;
        lp = (*env)->CallObjectMethod(env, fh, mkLayer);
        nf = (uint8_t)p[21];
        (*env)->SetObjectField(env, lp, (*env)->GetFieldID(env, lc, "name", "Ljava/lang/String;"), text(env, p, 20));
        (*env)->SetByteField(env, lp, (*env)->GetFieldID(env, lc, "type", "B"), p[20]);
        (*env)->SetByteField(env, lp, (*env)->GetFieldID(env, lc, "propertyFieldCount", "B"), p[21]);
        (*env)->SetIntField(env, lp, (*env)->GetFieldID(env, lc, "propertyLength", "I"), s16(p + 22));
        p += 24;
        fields = (*env)->NewObjectArray(env, nf, fc, NULL);
        for (j = 0; j < nf; j++) {
            jobject f;
            if (p + 15 > b + n)
                goto end;
            f = (*env)->CallObjectMethod(env, lp, mkField);
            (*env)->SetObjectField(env, f, (*env)->GetFieldID(env, fc, "name", "Ljava/lang/String;"), text(env, p, 12));
            (*env)->SetCharField(env, f, (*env)->GetFieldID(env, fc, "type", "C"), (jchar)(uint8_t)p[12]);
            (*env)->SetShortField(env, f, (*env)->GetFieldID(env, fc, "length", "S"), s16(p + 13));
            if (nameIndex < 0 && isname(p))
                nameIndex = j;
            (*env)->SetObjectArrayElement(env, fields, j, f);
            (*env)->DeleteLocalRef(env, f);
            p += 15;
        }
        (*env)->SetObjectField(env, lp, (*env)->GetFieldID(env, lc, "fields", "[L" DP "$FieldParameter;"), fields);
        (*env)->SetByteField(env, lp, (*env)->GetFieldID(env, lc, "nameIndex", "B"), (jbyte)nameIndex);
        (*env)->SetObjectArrayElement(env, layers, i, lp);
        (*env)->DeleteLocalRef(env, lp);
        (*env)->DeleteLocalRef(env, fields);
    }
    ok = 1;
end:
    (*env)->ReleaseByteArrayElements(env, buffer, b, JNI_ABORT);
    return ok ? JNI_TRUE : JNI_FALSE;
}
