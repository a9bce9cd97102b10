/*
 * Natives of cn.braverex.gridgis.shapefile.ShapeDatabase: the workspace cursors, the node loaders
 * with their callbacks into ShapeDatabase.createFeature..., the geometry handles behind the
 * Native* classes, the fixed-layer quadtree index and the map password natives.
 *
 * Blob format (ShapeCache.encodeGeometry / parseGeometry), little-endian: int type; type 1: x, y;
 * type 8: xmin, ymin, xmax, ymax, int count, count x (x, y); types 3 and 5: the box, int numParts,
 * int numPoints, numParts x int part start, numPoints x (x, y). Polygon rings are grouped like
 * parseGeometry: the first ring opens a polygon, a later ring that is not counter-clockwise opens
 * the next one, a counter-clockwise ring is a hole of the current one.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define SD_CLASS "cn/braverex/gridgis/shapefile/ShapeDatabase"
#define GEOM_SIG "Lcn/braverex/gridgis/geometry/IGeometry;"

/* ---------- byte helpers (the files are little-endian, as is every target) ---------- */

static int32_t rd_i32(const uint8_t *p) { int32_t v; memcpy(&v, p, 4); return v; }
static double rd_f64(const uint8_t *p) { double v; memcpy(&v, p, 8); return v; }

/* ---------- decoded blob ---------- */

typedef struct {
	int type;            /* 1, 3, 5 or 8 */
	double env[4];       /* xmin, ymin, xmax, ymax */
	int nparts, npoints;
	int *parts;          /* nparts + 1 starts, parts[nparts] = npoints */
	double *xy;          /* 2 * npoints */
} Blob;

static void blob_free(Blob *b) { free(b->parts); free(b->xy); b->parts = NULL; b->xy = NULL; }

/* Same checks as parseGeometry (fits, partsValid); returns 0 on a malformed or unknown record. */
static int blob_decode(const uint8_t *d, size_t n, Blob *b)
{
	memset(b, 0, sizeof(*b));
	if (n < 4)
		return 0;
	b->type = rd_i32(d);
	size_t off = 4;
	if (b->type == 1) {
		if (n < off + 16)
			return 0;
		b->npoints = 1;
		b->xy = malloc(16);
		b->parts = calloc(1, sizeof(int));
		if (!b->xy || !b->parts) { blob_free(b); return 0; }
		b->xy[0] = rd_f64(d + off); b->xy[1] = rd_f64(d + off + 8);
		b->env[0] = b->env[2] = b->xy[0];
		b->env[1] = b->env[3] = b->xy[1];
		return 1;
	}
	if (b->type != 3 && b->type != 5 && b->type != 8)
		return 0;
	if (n < off + 36)
		return 0;
	for (int i = 0; i < 4; i++)
		b->env[i] = rd_f64(d + off + 8 * i);
	off += 32;
	if (b->type == 8) {
		int count = rd_i32(d + off);
		off += 4;
		if (count < 0 || (size_t)count > (n - off) / 16 || (count == 0 && n - off < 16))
			return 0;
		b->npoints = count == 0 ? 1 : count;
		b->xy = malloc(16 * (size_t)b->npoints);
		b->parts = calloc(1, sizeof(int));
		if (!b->xy || !b->parts) { blob_free(b); return 0; }
		for (int i = 0; i < 2 * b->npoints; i++)
			b->xy[i] = rd_f64(d + off + 8 * (size_t)i);
		return 1;
	}
	if (n < off + 8)
		return 0;
	int count = rd_i32(d + off), total = rd_i32(d + off + 4);
	off += 8;
	if (count < 0 || (size_t)count > (n - off) / 4 || (b->type == 5 && count < 1))
		return 0;
	b->parts = malloc(sizeof(int) * ((size_t)count + 1));
	if (!b->parts)
		return 0;
	for (int k = 0; k < count; k++)
		b->parts[k] = rd_i32(d + off + 4 * (size_t)k);
	off += 4 * (size_t)count;
	b->parts[count] = total;
	for (int k = 0; k <= count; k++)
		if ((k == 0 && b->parts[0] < 0) || (k > 0 && b->parts[k] < b->parts[k - 1])) { blob_free(b); return 0; }
	int np = total - b->parts[0];
	if ((size_t)np > (n - off) / 16) { blob_free(b); return 0; }
	int base = b->parts[0];
	for (int k = 0; k <= count; k++)
		b->parts[k] -= base;
	b->nparts = count;
	b->npoints = np;
	b->xy = malloc(16 * (size_t)(np ? np : 1));
	if (!b->xy) { blob_free(b); return 0; }
	for (int i = 0; i < 2 * np; i++)
		b->xy[i] = rd_f64(d + off + 8 * (size_t)i);
	return 1;
}

/* LinearRing.isCCW: positive shoelace sum over the ring's points, closing pair included. */
static int ring_ccw(const double *v, int n)
{
	double a = 0;
	for (int i = 0; i < n; i++) {
		int j = (i + 1) % n;
		a += v[i * 2] * v[j * 2 + 1] - v[j * 2] * v[i * 2 + 1];
	}
	return a > 0;
}

/* ---------- native geometry handles ---------- */

/*
 * One GData holds the parts of a line or the rings of a polygon. Every handle that Java holds
 * (the line or polygon itself, and each ring taken from a polygon) is a GHandle with its own
 * reference, so the rings stay valid whatever order the finalizers release them in.
 */
typedef struct {
	int refs, link;
	size_t bytes;
	int type, nparts, npolys;
	int *parts;          /* nparts + 1 */
	int *polys;          /* npolys + 1 first ring of each polygon */
	double *xy;
} GData;

typedef struct { GData *d; int base; } GHandle;

static pthread_mutex_t geo_lock = PTHREAD_MUTEX_INITIALIZER;
static long long used_bytes[3];

static void account(int link, long long delta)
{
	used_bytes[(link == 1 || link == 2) ? link : 0] += delta;
}

static GHandle *handle_new(GData *d, int base)
{
	GHandle *h = malloc(sizeof(GHandle));
	if (!h)
		return NULL;
	h->d = d;
	h->base = base;
	pthread_mutex_lock(&geo_lock);
	d->refs++;
	account(d->link, sizeof(GHandle));
	pthread_mutex_unlock(&geo_lock);
	return h;
}

static void handle_release(jlong ob)
{
	GHandle *h = (GHandle *)(intptr_t)ob;
	if (!h)
		return;
	GData *d = h->d;
	pthread_mutex_lock(&geo_lock);
	account(d->link, -(long long)sizeof(GHandle));
	int last = --d->refs == 0;
	if (last)
		account(d->link, -(long long)d->bytes);
	pthread_mutex_unlock(&geo_lock);
	free(h);
	if (last)
		free(d);
}

/* Builds the native data for a type 3 or 5 blob; returns the first handle on it. */
static GHandle *gdata_make(const Blob *b, int link)
{
	int npolys = 0;
	int *first = NULL;
	if (b->type == 5) {
		first = malloc(sizeof(int) * ((size_t)b->nparts + 1));
		if (!first)
			return NULL;
		first[npolys++] = 0;
		for (int i = 1; i < b->nparts; i++)
			if (!ring_ccw(b->xy + 2 * b->parts[i], b->parts[i + 1] - b->parts[i]))
				first[npolys++] = i;
		first[npolys] = b->nparts;
	}
	size_t bytes = sizeof(GData) + sizeof(int) * ((size_t)b->nparts + 1) + sizeof(int) * ((size_t)npolys + 1)
		+ 16 * (size_t)b->npoints;
	GData *d = malloc(bytes);
	if (!d) { free(first); return NULL; }
	d->refs = 0;
	d->link = link;
	d->bytes = bytes;
	d->type = b->type;
	d->nparts = b->nparts;
	d->npolys = npolys;
	d->xy = (double *)(d + 1);
	d->parts = (int *)(d->xy + 2 * (size_t)b->npoints);
	d->polys = d->parts + b->nparts + 1;
	memcpy(d->xy, b->xy, 16 * (size_t)b->npoints);
	memcpy(d->parts, b->parts, sizeof(int) * ((size_t)b->nparts + 1));
	if (first)
		memcpy(d->polys, first, sizeof(int) * ((size_t)npolys + 1));
	free(first);
	pthread_mutex_lock(&geo_lock);
	account(link, bytes);
	pthread_mutex_unlock(&geo_lock);
	GHandle *h = handle_new(d, 0);
	if (!h) {
		pthread_mutex_lock(&geo_lock);
		account(link, -(long long)bytes);
		pthread_mutex_unlock(&geo_lock);
		free(d);
	}
	return h;
}

/* The part a (handle, index) pair names: a ring handle counts from its ring. -1 if none. */
static int part_of(jlong ob, jint index, GData **dp)
{
	GHandle *h = (GHandle *)(intptr_t)ob;
	if (!h)
		return -1;
	int p = h->base + index;
	if (index < 0 || p >= h->d->nparts)
		return -1;
	*dp = h->d;
	return p;
}

static jdoubleArray new_doubles(JNIEnv *env, const double *v, int n)
{
	jdoubleArray a = (*env)->NewDoubleArray(env, n);
	if (a && n > 0)
		(*env)->SetDoubleArrayRegion(env, a, 0, n, v);
	return a;
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_releaseLineString(JNIEnv *env, jclass c, jlong ob)
{ handle_release(ob); }
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_releaseLinearRing(JNIEnv *env, jclass c, jlong ob)
{ handle_release(ob); }
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_releasePolygon(JNIEnv *env, jclass c, jlong ob)
{ handle_release(ob); }

JNIEXPORT jint JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringNumPoints(JNIEnv *env, jclass c, jlong ob, jint part)
{
	GData *d = NULL;
	int p = part_of(ob, part, &d);
	return p < 0 ? 0 : d->parts[p + 1] - d->parts[p];
}

JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringPoints(JNIEnv *env, jclass c, jlong ob, jint part)
{
	GData *d = NULL;
	int p = part_of(ob, part, &d);
	if (p < 0)
		return new_doubles(env, NULL, 0);
	return new_doubles(env, d->xy + 2 * d->parts[p], 2 * (d->parts[p + 1] - d->parts[p]));
}

/* (handle, part, point index) */
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringPoint(JNIEnv *env, jclass c, jlong ob, jint part, jint i)
{
	GData *d = NULL;
	int p = part_of(ob, part, &d);
	double xy[2] = {0, 0};
	if (p >= 0 && i >= 0 && i < d->parts[p + 1] - d->parts[p])
		memcpy(xy, d->xy + 2 * (d->parts[p] + i), sizeof(xy));
	return new_doubles(env, xy, 2);
}

static jdoubleArray end_point(JNIEnv *env, jlong ob, jint part, int last)
{
	GData *d = NULL;
	int p = part_of(ob, part, &d);
	double xy[2] = {0, 0};
	if (p >= 0 && d->parts[p + 1] > d->parts[p])
		memcpy(xy, d->xy + 2 * (last ? d->parts[p + 1] - 1 : d->parts[p]), sizeof(xy));
	return new_doubles(env, xy, 2);
}

JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringStartPoint(JNIEnv *env, jclass c, jlong ob, jint part)
{ return end_point(env, ob, part, 0); }
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringEndPoint(JNIEnv *env, jclass c, jlong ob, jint part)
{ return end_point(env, ob, part, 1); }

/* [xmin, ymin, xmax, ymax] of the part */
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLineStringEnvelope(JNIEnv *env, jclass c, jlong ob, jint part)
{
	GData *d = NULL;
	int p = part_of(ob, part, &d);
	double e[4] = {0, 0, 0, 0};
	if (p >= 0 && d->parts[p + 1] > d->parts[p]) {
		const double *v = d->xy + 2 * d->parts[p];
		e[0] = e[2] = v[0];
		e[1] = e[3] = v[1];
		for (int i = 1, n = d->parts[p + 1] - d->parts[p]; i < n; i++) {
			double x = v[2 * i], y = v[2 * i + 1];
			if (x < e[0]) e[0] = x;
			if (x > e[2]) e[2] = x;
			if (y < e[1]) e[1] = y;
			if (y > e[3]) e[3] = y;
		}
	}
	return new_doubles(env, e, 4);
}

static int poly_ok(jlong ob, jint poly, GData **dp)
{
	GHandle *h = (GHandle *)(intptr_t)ob;
	if (!h || h->d->type != 5 || poly < 0 || poly >= h->d->npolys)
		return 0;
	*dp = h->d;
	return 1;
}

JNIEXPORT jlong JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getPolygonExtRing(JNIEnv *env, jclass c, jlong ob, jint poly)
{
	GData *d = NULL;
	if (!poly_ok(ob, poly, &d))
		return 0;
	return (jlong)(intptr_t)handle_new(d, d->polys[poly]);
}

JNIEXPORT jint JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getPolygonNumIntRing(JNIEnv *env, jclass c, jlong ob, jint poly)
{
	GData *d = NULL;
	if (!poly_ok(ob, poly, &d))
		return 0;
	return d->polys[poly + 1] - d->polys[poly] - 1;
}

JNIEXPORT jlong JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getPolygonIntRing(JNIEnv *env, jclass c, jlong ob, jint poly, jint i)
{
	GData *d = NULL;
	if (!poly_ok(ob, poly, &d) || i < 0 || i >= d->polys[poly + 1] - d->polys[poly] - 1)
		return 0;
	return (jlong)(intptr_t)handle_new(d, d->polys[poly] + 1 + i);
}

JNIEXPORT jint JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getUsedMemory(JNIEnv *env, jclass c, jint link)
{
	/* the link's shapes plus those of the fixed layers, which the loader takes without a link */
	pthread_mutex_lock(&geo_lock);
	long long v = used_bytes[0] + ((link == 1 || link == 2) ? used_bytes[link] : 0);
	pthread_mutex_unlock(&geo_lock);
	return v > 0x7fffffff ? 0x7fffffff : (jint)v;
}

/* ---------- blob -> Java geometry ---------- */

static jobject java_geometry(JNIEnv *env, jclass sd, const Blob *b)
{
	jmethodID m = (*env)->GetStaticMethodID(env, sd, "createGeometry", "(I[DI[II[D)" GEOM_SIG);
	if (!m)
		return NULL;
	jdoubleArray e = new_doubles(env, b->env, 4);
	jintArray parts = (*env)->NewIntArray(env, b->nparts);
	if (parts && b->nparts > 0)
		(*env)->SetIntArrayRegion(env, parts, 0, b->nparts, b->parts);
	jdoubleArray pts = new_doubles(env, b->xy, 2 * b->npoints);
	if (!e || !parts || !pts)
		return NULL;
	jobject g = (*env)->CallStaticObjectMethod(env, sd, m, b->type, e, b->nparts, parts, b->npoints, pts);
	(*env)->DeleteLocalRef(env, e);
	(*env)->DeleteLocalRef(env, parts);
	(*env)->DeleteLocalRef(env, pts);
	return g;
}

static int blob_from_array(JNIEnv *env, jbyteArray data, Blob *b)
{
	if (!data)
		return 0;
	jsize n = (*env)->GetArrayLength(env, data);
	jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
	if (!d)
		return 0;
	int ok = blob_decode((const uint8_t *)d, (size_t)n, b);
	(*env)->ReleaseByteArrayElements(env, data, d, JNI_ABORT);
	return ok;
}

JNIEXPORT jobject JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_bytesToGeometry0(JNIEnv *env, jclass c, jbyteArray data)
{
	Blob b;
	if (!blob_from_array(env, data, &b))
		return NULL;
	jobject g = java_geometry(env, c, &b);
	blob_free(&b);
	return g;
}

/* ---------- links to the workspace (map.dat) ---------- */

/*
 * Link 1 and 2 are the two ShapeCache instances. The native reads map.dat through that
 * instance's android SQLiteDatabase (ShapeCache.getInstance(link).database), which it takes on
 * first use after init or relink. en on the map.dat of an open link is kept until the link closes:
 * the open connection goes on writing the plain file, so it is encrypted once, at close.
 */
typedef struct { int open; jobject db; char *path, *pwd; } Link;
static Link links[3];
static pthread_mutex_t load_lock = PTHREAD_MUTEX_INITIALIZER;

static void link_drop(JNIEnv *env, int link)
{
	if (links[link].db)
		(*env)->DeleteGlobalRef(env, links[link].db);
	links[link].db = NULL;
}

static void encrypt_file(const char *pwd, const char *path);

static void link_end(int link)
{
	free(links[link].path);
	free(links[link].pwd);
	links[link].path = links[link].pwd = NULL;
}

static jobject link_db(JNIEnv *env, int link)
{
	if (link < 1 || link > 2 || !links[link].open)
		return NULL;
	if (!links[link].db) {
		jclass k = (*env)->FindClass(env, "cn/braverex/gridgis/shapefile/ShapeCache");
		if (!k)
			return NULL;
		jmethodID gi = (*env)->GetStaticMethodID(env, k, "getInstance", "(I)Lcn/braverex/gridgis/shapefile/ShapeCache;");
		jfieldID f = (*env)->GetFieldID(env, k, "database", "Landroid/database/sqlite/SQLiteDatabase;");
		if (!gi || !f)
			return NULL;
		jobject sc = (*env)->CallStaticObjectMethod(env, k, gi, link);
		if (!sc)
			return NULL;
		jobject db = (*env)->GetObjectField(env, sc, f);
		if (db)
			links[link].db = (*env)->NewGlobalRef(env, db);
	}
	return links[link].db;
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_init(JNIEnv *env, jclass c, jint link, jstring path)
{
	if (link < 1 || link > 2)
		return;
	link_drop(env, link);
	link_end(link);
	if (path) {
		const char *p = (*env)->GetStringUTFChars(env, path, NULL);
		links[link].path = strdup(p);
		(*env)->ReleaseStringUTFChars(env, path, p);
	}
	links[link].open = 1;
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_relink(JNIEnv *env, jclass c, jint link)
{
	if (link >= 1 && link <= 2)
		link_drop(env, link);
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_close(JNIEnv *env, jclass c, jint link)
{
	if (link < 1 || link > 2)
		return;
	link_drop(env, link);
	if (links[link].open && links[link].pwd && links[link].path)
		encrypt_file(links[link].pwd, links[link].path);
	link_end(link);
	links[link].open = 0;
}

/* db.rawQuery(sql, args) */
static jobject raw_query(JNIEnv *env, jobject db, const char *sql, jobjectArray args)
{
	jclass k = (*env)->GetObjectClass(env, db);
	jmethodID m = (*env)->GetMethodID(env, k, "rawQuery", "(Ljava/lang/String;[Ljava/lang/String;)Landroid/database/Cursor;");
	jstring s = (*env)->NewStringUTF(env, sql);
	if (!m || !s)
		return NULL;
	jobject cur = (*env)->CallObjectMethod(env, db, m, s, args);
	(*env)->DeleteLocalRef(env, s);
	(*env)->DeleteLocalRef(env, k);
	return cur;
}

/* A Cursor over the table, or null when map.dat has no such table. */
static jobject table_cursor(JNIEnv *env, jobject db, const char *table, const char *sql)
{
	if (!db)
		return NULL;
	jclass sc = (*env)->FindClass(env, "java/lang/String");
	jobjectArray args = (*env)->NewObjectArray(env, 1, sc, (*env)->NewStringUTF(env, table));
	if (!args)
		return NULL;
	jobject cur = raw_query(env, db, "select count(*) from sqlite_master where type='table' and name=?", args);
	if (!cur)
		return NULL;
	jclass cc = (*env)->FindClass(env, "android/database/Cursor");
	jmethodID next = (*env)->GetMethodID(env, cc, "moveToNext", "()Z");
	jmethodID gi = (*env)->GetMethodID(env, cc, "getInt", "(I)I");
	jmethodID close = (*env)->GetMethodID(env, cc, "close", "()V");
	int found = (*env)->CallBooleanMethod(env, cur, next) && (*env)->CallIntMethod(env, cur, gi, 0) > 0;
	(*env)->CallVoidMethod(env, cur, close);
	if ((*env)->ExceptionCheck(env) || !found)
		return NULL;
	return raw_query(env, db, sql, NULL);
}

JNIEXPORT jobject JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLayerParams(JNIEnv *env, jclass c, jobject db)
{
	return table_cursor(env, db, "layer_params", "select * from layer_params");
}

JNIEXPORT jobject JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_getLayerFields(JNIEnv *env, jclass c, jobject db)
{
	return table_cursor(env, db, "layer_table_layout",
		"select table_name,column_name,data_type,length,decimals from layer_table_layout order by rowid");
}

/* ---------- loaders ---------- */

static jbyteArray new_bytes(JNIEnv *env, const void *v, int n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a && n > 0)
		(*env)->SetByteArrayRegion(env, a, 0, n, v);
	return a;
}

/*
 * Hands one decoded shape to a callback. Lines and polygons go to the wrap form with a native
 * handle, numParts being the part count of a line and the polygon count of a polygon (what
 * NativeMultiLineString/NativeMultiPolygon take); points go to the form that builds the
 * geometry in Java. labels: the byte[] arguments before shapeType (4 for the node loader, 1 for
 * the fixed loader).
 */
static void deliver(JNIEnv *env, jclass sd, int fixed, int node, int oid, jbyteArray *labels, const Blob *b, int link)
{
	static const char *names[2][2] = {
		{"createFeatureToNodeUseWrap", "createFeatureToNodeUseWrap2"},
		{"createFeatureToFixedNodeUseWrap", "createFeatureToFixedNodeUseWrap2"}};
	static const char *sigs[2][2] = {
		{"(IIJ[B[B[B[BI[DI[II[D)" GEOM_SIG, "(II[B[B[B[BI[DI[II[D)" GEOM_SIG},
		{"(IIJ[BI[DI[II[D)" GEOM_SIG, "(II[BI[DI[II[D)" GEOM_SIG}};
	int wrap = b->type == 3 || b->type == 5;
	jmethodID m = (*env)->GetStaticMethodID(env, sd, names[fixed][!wrap], sigs[fixed][!wrap]);
	if (!m)
		return;
	jdoubleArray e = new_doubles(env, b->env, 4);
	if (!e)
		return;
	jobject r = NULL;
	if (wrap) {
		GHandle *h = gdata_make(b, link);
		if (!h) {
			(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "shape");
			return;
		}
		int n = b->type == 3 ? b->nparts : h->d->npolys;
		jlong ob = (jlong)(intptr_t)h;
		if (fixed)
			r = (*env)->CallStaticObjectMethod(env, sd, m, node, oid, ob, labels[0], b->type, e, n, NULL, b->npoints, NULL);
		else
			r = (*env)->CallStaticObjectMethod(env, sd, m, node, oid, ob, labels[0], labels[1], labels[2], labels[3],
				b->type, e, n, NULL, b->npoints, NULL);
	} else {
		jintArray parts = (*env)->NewIntArray(env, b->nparts);
		jdoubleArray pts = new_doubles(env, b->xy, 2 * b->npoints);
		if (!parts || !pts)
			return;
		if (fixed)
			r = (*env)->CallStaticObjectMethod(env, sd, m, node, oid, labels[0], b->type, e, b->nparts, parts, b->npoints, pts);
		else
			r = (*env)->CallStaticObjectMethod(env, sd, m, node, oid, labels[0], labels[1], labels[2], labels[3],
				b->type, e, b->nparts, parts, b->npoints, pts);
		(*env)->DeleteLocalRef(env, parts);
		(*env)->DeleteLocalRef(env, pts);
	}
	if (r)
		(*env)->DeleteLocalRef(env, r);
	(*env)->DeleteLocalRef(env, e);
}

/* UTF-8 bytes of a String, empty for null */
static jbyteArray utf8(JNIEnv *env, jstring s)
{
	if (!s)
		return (*env)->NewByteArray(env, 0);
	jclass k = (*env)->GetObjectClass(env, s);
	jmethodID m = (*env)->GetMethodID(env, k, "getBytes", "(Ljava/lang/String;)[B");
	jstring cs = (*env)->NewStringUTF(env, "UTF-8");
	jbyteArray a = (*env)->CallObjectMethod(env, s, m, cs);
	(*env)->DeleteLocalRef(env, cs);
	(*env)->DeleteLocalRef(env, k);
	return a;
}

#define BATCH 300

/*
 * (link, table, nameField, name2Field, prefix, idxName, groups): groups is, per node, n then n
 * rowids. Each row's shape and the named columns (null name = no column, a NULL value = empty
 * bytes) go to the callback with nodeIndex = the position of its group.
 */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_loadNodesUseWrap(JNIEnv *env, jclass sd, jint link,
	jstring table, jstring f1, jstring f2, jstring f3, jstring f4, jintArray groups)
{
	if (!table || !groups)
		return;
	pthread_mutex_lock(&load_lock);
	jobject db = link_db(env, link);
	jsize glen = (*env)->GetArrayLength(env, groups);
	jint *g = db ? (*env)->GetIntArrayElements(env, groups, NULL) : NULL;
	if (!g) {
		pthread_mutex_unlock(&load_lock);
		return;
	}
	jstring fields[4] = {f1, f2, f3, f4};
	const char *tn = (*env)->GetStringUTFChars(env, table, NULL);
	size_t cap = strlen(tn) + 64 + 6 * BATCH;
	for (int i = 0; i < 4; i++)
		if (fields[i]) {
			const char *s = (*env)->GetStringUTFChars(env, fields[i], NULL);
			cap += strlen(s) + 4;
			(*env)->ReleaseStringUTFChars(env, fields[i], s);
		}
	char *sql = malloc(cap);
	jclass strc = (*env)->FindClass(env, "java/lang/String");
	jclass cc = (*env)->FindClass(env, "android/database/Cursor");
	jmethodID next = (*env)->GetMethodID(env, cc, "moveToNext", "()Z");
	jmethodID gint = (*env)->GetMethodID(env, cc, "getInt", "(I)I");
	jmethodID gblob = (*env)->GetMethodID(env, cc, "getBlob", "(I)[B");
	jmethodID gstr = (*env)->GetMethodID(env, cc, "getString", "(I)Ljava/lang/String;");
	jmethodID close = (*env)->GetMethodID(env, cc, "close", "()V");
	int node = 0;
	for (jsize at = 0; sql && at < glen && !(*env)->ExceptionCheck(env); node++) {
		int n = g[at++];
		if (n < 0 || n > glen - at)
			break;
		for (int done = 0; done < n && !(*env)->ExceptionCheck(env); ) {
			int k = n - done < BATCH ? n - done : BATCH;
			size_t len = (size_t)sprintf(sql, "select rowid,shape");
			for (int i = 0; i < 4; i++)
				if (fields[i]) {
					const char *s = (*env)->GetStringUTFChars(env, fields[i], NULL);
					len += (size_t)sprintf(sql + len, ",[%s]", s);
					(*env)->ReleaseStringUTFChars(env, fields[i], s);
				}
			len += (size_t)sprintf(sql + len, " from [%s] where rowid in (", tn);
			jobjectArray args = (*env)->NewObjectArray(env, k, strc, NULL);
			if (!args)
				break;
			for (int i = 0; i < k; i++) {
				char num[16];
				snprintf(num, sizeof num, "%d", (int)g[at + done + i]);
				jstring s = (*env)->NewStringUTF(env, num);
				(*env)->SetObjectArrayElement(env, args, i, s);
				(*env)->DeleteLocalRef(env, s);
				len += (size_t)sprintf(sql + len, i ? ",?" : "?");
			}
			strcpy(sql + len, ")");
			done += k;
			jobject cur = raw_query(env, db, sql, args);
			(*env)->DeleteLocalRef(env, args);
			if (!cur)
				break;
			while (!(*env)->ExceptionCheck(env) && (*env)->CallBooleanMethod(env, cur, next)) {
				if ((*env)->PushLocalFrame(env, 16) < 0)
					break;
				int oid = (*env)->CallIntMethod(env, cur, gint, 0);
				jbyteArray shape = (*env)->CallObjectMethod(env, cur, gblob, 1);
				Blob b;
				if (!(*env)->ExceptionCheck(env) && blob_from_array(env, shape, &b)) {
					jbyteArray labels[4] = {NULL, NULL, NULL, NULL};
					for (int i = 0, col = 2; i < 4; i++)
						if (fields[i])
							labels[i] = utf8(env, (*env)->CallObjectMethod(env, cur, gstr, col++));
					if (!(*env)->ExceptionCheck(env))
						deliver(env, sd, 0, node, oid, labels, &b, link);
					blob_free(&b);
				}
				(*env)->PopLocalFrame(env, NULL);
			}
			jthrowable ex = (*env)->ExceptionOccurred(env);
			if (ex)
				(*env)->ExceptionClear(env);
			(*env)->CallVoidMethod(env, cur, close);
			(*env)->DeleteLocalRef(env, cur);
			if (ex)
				(*env)->Throw(env, ex);
		}
		at += n;
	}
	free(sql);
	(*env)->ReleaseStringUTFChars(env, table, tn);
	(*env)->ReleaseIntArrayElements(env, groups, g, JNI_ABORT);
	pthread_mutex_unlock(&load_lock);
}

/* ---------- fixed layers: the quadtree index of map.idx ---------- */

/*
 * A layer's section of map.idx: one byte naming the .bin file (n = map<n>.bin, 100 = <table>.bin),
 * then per node int id, int offset in the .bin, int size, in ascending id order. Node bounds are
 * not stored: the root is the layer extent and each child a quarter of its parent (QuadTreeNode
 * numbering: the children of n are 4n+1 lower left, 4n+2 upper left, 4n+3 upper right, 4n+4
 * lower right), halved in float as ShapeDatabase.createFixedIndex does.
 */
typedef struct { int id, off, len; float b[4]; } FNode;
typedef struct { int n; float ext[4]; FNode nodes[]; } FIndex;

static void node_bounds(const float *ext, int id, float *b)
{
	if (id <= 0) {
		memcpy(b, ext, 4 * sizeof(float));
		return;
	}
	float p[4];
	node_bounds(ext, (id - 1) / 4, p);
	float hx = (p[2] - p[0]) / 2, hy = (p[3] - p[1]) / 2;
	switch ((id - 1) % 4) {
	case 0: b[0] = p[0]; b[1] = p[1]; b[2] = p[0] + hx; b[3] = p[1] + hy; break;
	case 1: b[0] = p[0]; b[1] = p[1] + hy; b[2] = p[0] + hx; b[3] = p[3]; break;
	case 2: b[0] = p[0] + hx; b[1] = p[1] + hy; b[2] = p[2]; b[3] = p[3]; break;
	default: b[0] = p[0] + hx; b[1] = p[1]; b[2] = p[2]; b[3] = p[1] + hy; break;
	}
}

static uint8_t *read_file(const char *path, size_t *n)
{
	FILE *f = fopen(path, "rb");
	if (!f)
		return NULL;
	uint8_t *buf = NULL;
	long len;
	if (fseek(f, 0, SEEK_END) == 0 && (len = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		buf = malloc((size_t)len + 1);
		if (buf && fread(buf, 1, (size_t)len, f) != (size_t)len) {
			free(buf);
			buf = NULL;
		}
		*n = (size_t)len;
	}
	fclose(f);
	return buf;
}

/* (map.idx path, [idxOffset, idxLength] per layer, 4 float extents per layer) */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_restoreFixedIndexsUseWrap(JNIEnv *env, jclass sd,
	jstring mapPath, jintArray attr, jfloatArray screen)
{
	if (!mapPath || !attr || !screen)
		return;
	jmethodID cb = (*env)->GetStaticMethodID(env, sd, "createFixedIndexUseWrap", "(IIJI)" GEOM_SIG);
	if (!cb)
		return;
	const char *path = (*env)->GetStringUTFChars(env, mapPath, NULL);
	size_t size = 0;
	uint8_t *map = read_file(path, &size);
	(*env)->ReleaseStringUTFChars(env, mapPath, path);
	if (!map)
		return;
	int layers = (*env)->GetArrayLength(env, attr) / 2;
	if ((*env)->GetArrayLength(env, screen) < 4 * layers)
		layers = (*env)->GetArrayLength(env, screen) / 4;
	for (int i = 0; i < layers && !(*env)->ExceptionCheck(env); i++) {
		jint sec[2];
		float ext[4];
		(*env)->GetIntArrayRegion(env, attr, 2 * i, 2, sec);
		(*env)->GetFloatArrayRegion(env, screen, 4 * i, 4, ext);
		if (sec[0] < 0 || sec[1] < 1 || (size_t)sec[0] + (size_t)sec[1] > size)
			continue;
		const uint8_t *s = map + sec[0];
		int n = (sec[1] - 1) / 12;
		FIndex *ix = malloc(sizeof(FIndex) + sizeof(FNode) * (size_t)n);
		if (!ix)
			break;
		ix->n = n;
		memcpy(ix->ext, ext, sizeof ext);
		for (int k = 0; k < n; k++) {
			FNode *nd = &ix->nodes[k];
			nd->id = rd_i32(s + 1 + 12 * k);
			nd->off = rd_i32(s + 5 + 12 * k);
			nd->len = rd_i32(s + 9 + 12 * k);
			node_bounds(ext, nd->id, nd->b);
		}
		jobject r = (*env)->CallStaticObjectMethod(env, sd, cb, i, (jint)s[0], (jlong)(intptr_t)ix, n);
		if (r)
			(*env)->DeleteLocalRef(env, r);
	}
	free(map);
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_releaseIndex(JNIEnv *env, jclass c, jlong ix)
{ free((void *)(intptr_t)ix); }
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_releaseIndex2(JNIEnv *env, jclass c, jlong ix)
{ free((void *)(intptr_t)ix); }

/* The (offset, length) pairs of the last triple query, for loadFixedNodesUseWrap(bin, null). */
static jint *last_pairs;
static int last_count;

static int intersects(const float *b, const double *q)
{ return b[2] >= q[0] && b[0] <= q[2] && b[3] >= q[1] && b[1] <= q[3]; }
static int inside(const float *b, const double *q)
{ return b[0] >= q[0] && b[1] >= q[1] && b[2] <= q[2] && b[3] <= q[3]; }

/*
 * The nodes that hold records and meet the box, in ascending id (and so .bin offset) order.
 * triples: (id, offset, length) per node, else the ids alone; sign: the id of a node wholly
 * inside the box is negated.
 */
JNIEXPORT jintArray JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_quadIndexQueryUseWrap(JNIEnv *env, jclass c, jlong ob,
	jdouble x0, jdouble y0, jdouble x1, jdouble y1, jboolean triples, jboolean sign, jboolean unused)
{
	double q[4] = {x0, y0, x1, y1};
	FIndex *ix = (FIndex *)(intptr_t)ob;
	int n = ix ? ix->n : 0, cnt = 0, width = triples ? 3 : 1;
	jint *out = malloc(sizeof(jint) * (3 * (size_t)n + 1));
	if (!out)
		return NULL;
	for (int k = 0; k < n; k++) {
		FNode *nd = &ix->nodes[k];
		if (nd->len <= 0 || !intersects(nd->b, q))
			continue;
		jint *o = out + width * cnt++;
		o[0] = sign && inside(nd->b, q) ? -nd->id : nd->id;
		if (triples) {
			o[1] = nd->off;
			o[2] = nd->len;
		}
	}
	if (triples) {
		pthread_mutex_lock(&load_lock);
		free(last_pairs);
		last_pairs = malloc(sizeof(jint) * (2 * (size_t)cnt + 1));
		last_count = last_pairs ? cnt : 0;
		for (int i = 0; i < last_count; i++) {
			last_pairs[2 * i] = out[3 * i + 1];
			last_pairs[2 * i + 1] = out[3 * i + 2];
		}
		pthread_mutex_unlock(&load_lock);
	}
	jintArray a = (*env)->NewIntArray(env, width * cnt);
	if (a)
		(*env)->SetIntArrayRegion(env, a, 0, width * cnt, out);
	free(out);
	return a;
}

/*
 * (bin path, [offset, length] per bucket, or null = the buckets of the last triple query). A node
 * record in the .bin: int count; count x (int rowid, int length, 60-byte zero-padded UTF-8 label);
 * then the shape blobs in the same order. Each record goes to createFeatureToFixedNodeUseWrap(2)
 * with nodeIndex = the bucket's position; an empty label is passed as null.
 */
JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_loadFixedNodesUseWrap(JNIEnv *env, jclass sd, jstring bin, jintArray indices)
{
	if (!bin)
		return;
	pthread_mutex_lock(&load_lock);
	int count;
	jint *pairs;
	if (indices) {
		count = (*env)->GetArrayLength(env, indices) / 2;
		pairs = malloc(sizeof(jint) * (2 * (size_t)count + 1));
		if (pairs)
			(*env)->GetIntArrayRegion(env, indices, 0, 2 * count, pairs);
	} else {
		count = last_count;
		pairs = malloc(sizeof(jint) * (2 * (size_t)count + 1));
		if (pairs && count)
			memcpy(pairs, last_pairs, sizeof(jint) * 2 * (size_t)count);
	}
	const char *path = (*env)->GetStringUTFChars(env, bin, NULL);
	FILE *f = pairs ? fopen(path, "rb") : NULL;
	(*env)->ReleaseStringUTFChars(env, bin, path);
	for (int i = 0; f && i < count && !(*env)->ExceptionCheck(env); i++) {
		int off = pairs[2 * i], len = pairs[2 * i + 1];
		if (len < 4 || off < 0)
			continue;
		uint8_t *buf = malloc((size_t)len);
		if (!buf || fseek(f, off, SEEK_SET) != 0 || fread(buf, 1, (size_t)len, f) != (size_t)len) {
			free(buf);
			continue;
		}
		int recs = rd_i32(buf);
		size_t head = 4, pos = 4 + 68 * (size_t)(recs > 0 ? recs : 0);
		for (int r = 0; r < recs && pos <= (size_t)len && !(*env)->ExceptionCheck(env); r++, head += 68) {
			if (head + 68 > (size_t)len)
				break;
			int oid = rd_i32(buf + head), blen = rd_i32(buf + head + 4);
			if (blen < 0 || pos + (size_t)blen > (size_t)len)
				break;
			Blob b;
			if ((*env)->PushLocalFrame(env, 8) < 0)
				break;
			if (blob_decode(buf + pos, (size_t)blen, &b)) {
				int ln = 0;
				while (ln < 60 && buf[head + 8 + ln])
					ln++;
				jbyteArray label = ln ? new_bytes(env, buf + head + 8, ln) : NULL;
				deliver(env, sd, 1, i, oid, &label, &b, 0);
				blob_free(&b);
			}
			(*env)->PopLocalFrame(env, NULL);
			pos += (size_t)blen;
		}
		free(buf);
	}
	if (f)
		fclose(f);
	free(pairs);
	pthread_mutex_unlock(&load_lock);
}

/* ---------- map password: has / check / en / de ---------- */

/*
 * An encrypted file is "UCMAPENC", an 8-byte check value of the password, then the original
 * bytes XORed with a keystream seeded from the password. en encrypts a plain file in place (the
 * map.dat of an open link when the link closes), de restores it when the password checks; both
 * keep the file's inode.
 */
static const char MAGIC[8] = {'U', 'C', 'M', 'A', 'P', 'E', 'N', 'C'};
#define HEAD 16

static uint64_t fnv(const char *s, uint64_t h)
{
	for (; *s; s++)
		h = (h ^ (uint8_t)*s) * 0x100000001b3ULL;
	return h;
}

static uint64_t pwd_check(const char *pwd) { return fnv(pwd, fnv("check", 0xcbf29ce484222325ULL)); }

static void xor_stream(const char *pwd, uint8_t *d, size_t n)
{
	uint64_t s = fnv(pwd, fnv("stream", 0xcbf29ce484222325ULL)) | 1;
	for (size_t i = 0; i < n; i += 8) {
		s ^= s << 13; s ^= s >> 7; s ^= s << 17;
		uint64_t k = s * 0x2545f4914f6cdd1dULL;
		for (size_t j = 0; j < 8 && i + j < n; j++)
			d[i + j] ^= (uint8_t)(k >> (8 * j));
	}
}

static int file_has(const char *path, uint64_t *check)
{
	uint8_t h[HEAD];
	FILE *f = fopen(path, "rb");
	if (!f)
		return 0;
	int ok = fread(h, 1, HEAD, f) == HEAD && memcmp(h, MAGIC, 8) == 0;
	fclose(f);
	if (ok && check)
		memcpy(check, h + 8, 8);
	return ok;
}

static int rewrite(const char *path, const uint8_t *d, size_t n)
{
	FILE *f = fopen(path, "r+b");
	if (!f)
		return 0;
	int ok = fwrite(d, 1, n, f) == n && fflush(f) == 0 && ftruncate(fileno(f), (off_t)n) == 0;
	return fclose(f) == 0 && ok;
}

JNIEXPORT jboolean JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_has(JNIEnv *env, jclass c, jstring path)
{
	if (!path)
		return JNI_FALSE;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int r = file_has(p, NULL);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return r ? JNI_TRUE : JNI_FALSE;
}

/* (password, path): true when the file is not encrypted or the password opens it */
JNIEXPORT jboolean JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_check(JNIEnv *env, jclass c, jstring pwd, jstring path)
{
	if (!pwd || !path)
		return JNI_FALSE;
	const char *w = (*env)->GetStringUTFChars(env, pwd, NULL);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	uint64_t ck;
	int r = !file_has(p, &ck) || ck == pwd_check(w);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, pwd, w);
	return r ? JNI_TRUE : JNI_FALSE;
}

static void encrypt_file(const char *pwd, const char *path)
{
	size_t n;
	uint8_t *d;
	if (file_has(path, NULL) || (d = read_file(path, &n)) == NULL)
		return;
	uint8_t *out = malloc(n + HEAD);
	if (out) {
		uint64_t ck = pwd_check(pwd);
		memcpy(out, MAGIC, 8);
		memcpy(out + 8, &ck, 8);
		memcpy(out + HEAD, d, n);
		xor_stream(pwd, out + HEAD, n);
		rewrite(path, out, n + HEAD);
		free(out);
	}
	free(d);
}

JNIEXPORT void JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_en(JNIEnv *env, jclass c, jstring pwd, jstring path)
{
	if (!pwd || !path)
		return;
	const char *w = (*env)->GetStringUTFChars(env, pwd, NULL);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int kept = 0;
	for (int l = 1; l <= 2; l++)
		if (links[l].open && links[l].path && strcmp(links[l].path, p) == 0) {
			free(links[l].pwd);
			links[l].pwd = strdup(w);
			kept = 1;
		}
	if (!kept)
		encrypt_file(w, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, pwd, w);
}

/* (password, path): false for a wrong password (the file stays as it is) */
JNIEXPORT jboolean JNICALL Java_cn_braverex_gridgis_shapefile_ShapeDatabase_de(JNIEnv *env, jclass c, jstring pwd, jstring path)
{
	if (!pwd || !path)
		return JNI_FALSE;
	const char *w = (*env)->GetStringUTFChars(env, pwd, NULL);
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	uint64_t ck;
	int r = 1;
	if (file_has(p, &ck)) {
		size_t n;
		uint8_t *d;
		r = ck == pwd_check(w) && (d = read_file(p, &n)) != NULL;
		if (r) {
			xor_stream(w, d + HEAD, n - HEAD);
			r = rewrite(p, d + HEAD, n - HEAD);
			free(d);
		}
	}
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, pwd, w);
	return r ? JNI_TRUE : JNI_FALSE;
}
