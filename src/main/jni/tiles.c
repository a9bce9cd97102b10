/* libUCMAP natives of package cn.braverex.ucmap: spherical Web Mercator for OpenSourceMapLayer.
 * The layer's space is a square of fZ units (fZ = 256 * 2^18: pixels at level 18) with x growing
 * east from longitude -180 and y growing north from the map's south edge. */
#include <jni.h>
#include <math.h>

#define MAX_LAT 85.05112878

static jobject newPoint(JNIEnv *env, double x, double y) {
    jclass cls = (*env)->FindClass(env, "cn/braverex/gridgis/geometry/Point");
    if (cls == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(DD)V");
    if (ctor == NULL)
        return NULL;
    return (*env)->NewObject(env, cls, ctor, x, y);
}

JNIEXPORT jobject JNICALL Java_cn_braverex_ucmap_OpenSourceMapLayer_fromLonLat0(
        JNIEnv *env, jclass cls, jdouble lon, jdouble lat, jfloat fZ) {
    double la = lat > MAX_LAT ? MAX_LAT : (lat < -MAX_LAT ? -MAX_LAT : lat);
    double s = sin(la * M_PI / 180.0);
    double x = (lon + 180.0) / 360.0 * fZ;
    double y = (0.5 + 0.25 / M_PI * log((1 + s) / (1 - s))) * fZ;
    return newPoint(env, x, y);
}

JNIEXPORT jobject JNICALL Java_cn_braverex_ucmap_OpenSourceMapLayer_toLonLat0(
        JNIEnv *env, jclass cls, jdouble x, jdouble y, jfloat fZ) {
    double lon = x / fZ * 360.0 - 180.0;
    double lat = atan(sinh((y / fZ - 0.5) * 2 * M_PI)) * 180.0 / M_PI;
    return newPoint(env, lon, lat);
}
