/* libUCMAP: MapControl's natives. The refresh steps draw through the Canvas they are handed,
 * by JNI, so they work wherever the Android graphics classes run. */
#include <jni.h>

#define MC(name) Java_cn_braverex_gridgis_controls_MapControl_##name

/* Fill the canvas with the back colour, or clear it when the colour is 0. */
static void fillBack(JNIEnv *env, jobject canvas, jobject paint, jint backColor)
{
	jclass cc = (*env)->GetObjectClass(env, canvas);
	if (backColor != 0) {
		jclass pc = (*env)->GetObjectClass(env, paint);
		(*env)->CallVoidMethod(env, paint, (*env)->GetMethodID(env, pc, "setColor", "(I)V"), backColor);
		(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawPaint", "(Landroid/graphics/Paint;)V"), paint);
	} else {
		jclass mc = (*env)->FindClass(env, "android/graphics/PorterDuff$Mode");
		jobject clear = (*env)->GetStaticObjectField(env, mc,
			(*env)->GetStaticFieldID(env, mc, "CLEAR", "Landroid/graphics/PorterDuff$Mode;"));
		(*env)->CallVoidMethod(env, canvas,
			(*env)->GetMethodID(env, cc, "drawColor", "(ILandroid/graphics/PorterDuff$Mode;)V"), 0, clear);
	}
}

static void drawBitmap(JNIEnv *env, jobject canvas, jobject bitmap, float x, float y, jobject paint)
{
	jclass cc = (*env)->GetObjectClass(env, canvas);
	(*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, cc, "drawBitmap",
		"(Landroid/graphics/Bitmap;FFLandroid/graphics/Paint;)V"), bitmap, x, y, paint);
}

/* Clip the map canvas to the strips that a shift by (offsetX, offsetY) lays bare: one or two
 * rectangles, joined in a Path (a union clip by Region.Op is refused on current Android). */
static void clipExposed(JNIEnv *env, jobject canvas, jint offsetX, jint offsetY, jint width, jint height)
{
	float r[2][4];
	int n = 0;
	if (offsetY > 0) {
		r[n][0] = 0; r[n][1] = 0; r[n][2] = width; r[n][3] = offsetY; n++;
	} else if (offsetY < 0) {
		r[n][0] = 0; r[n][1] = height + offsetY; r[n][2] = width; r[n][3] = height; n++;
	}
	float top = offsetY > 0 ? offsetY : 0, bottom = offsetY < 0 ? height + offsetY : height;
	if (offsetX > 0) {
		r[n][0] = 0; r[n][1] = top; r[n][2] = offsetX; r[n][3] = bottom; n++;
	} else if (offsetX < 0) {
		r[n][0] = width + offsetX; r[n][1] = top; r[n][2] = width; r[n][3] = bottom; n++;
	}
	if (n == 0)
		return;
	jclass pathc = (*env)->FindClass(env, "android/graphics/Path");
	jobject path = (*env)->NewObject(env, pathc, (*env)->GetMethodID(env, pathc, "<init>", "()V"));
	jclass dirc = (*env)->FindClass(env, "android/graphics/Path$Direction");
	jobject cw = (*env)->GetStaticObjectField(env, dirc,
		(*env)->GetStaticFieldID(env, dirc, "CW", "Landroid/graphics/Path$Direction;"));
	jmethodID addRect = (*env)->GetMethodID(env, pathc, "addRect", "(FFFFLandroid/graphics/Path$Direction;)V");
	for (int i = 0; i < n; i++)
		(*env)->CallVoidMethod(env, path, addRect, r[i][0], r[i][1], r[i][2], r[i][3], cw);
	jclass cc = (*env)->GetObjectClass(env, canvas);
	(*env)->CallBooleanMethod(env, canvas, (*env)->GetMethodID(env, cc, "clipPath", "(Landroid/graphics/Path;)Z"), path);
}

/* Smooth pan: shift the cache by the offset through the second bitmap, then clip the map canvas
 * to the exposed strips so that the layers paint only there. */
JNIEXPORT void JNICALL MC(initRefresh0)(JNIEnv *env, jobject self, jobject mapCanvas, jobject smoothCanvas,
	jobject paint, jobject oldImage, jobject image, jint offsetX, jint offsetY, jint width, jint height,
	jint backColor, jobject op, jobject mode)
{
	fillBack(env, smoothCanvas, paint, backColor);
	drawBitmap(env, smoothCanvas, oldImage, offsetX, offsetY, paint);
	if (backColor == 0)
		fillBack(env, mapCanvas, paint, 0);
	drawBitmap(env, mapCanvas, image, 0, 0, paint);
	clipExposed(env, mapCanvas, offsetX, offsetY, width, height);
}

/* The background of a screen composition: the bitmap, else the colour, else transparent. */
JNIEXPORT void JNICALL MC(initRefresh1)(JNIEnv *env, jobject self, jobject canvas, jobject paint,
	jint backColor, jobject backBitmap)
{
	if (backBitmap != NULL)
		drawBitmap(env, canvas, backBitmap, 0, 0, NULL);
	else
		fillBack(env, canvas, paint, backColor);
}

/* The clip step of initRefresh0 alone, for drawings made after the layers. */
JNIEXPORT void JNICALL MC(initRefresh2)(JNIEnv *env, jobject self, jobject mapCanvas, jobject smoothCanvas,
	jobject paint, jobject oldImage, jobject image, jint offsetX, jint offsetY, jint width, jint height,
	jint backColor, jobject op)
{
	clipExposed(env, mapCanvas, offsetX, offsetY, width, height);
}

/* End of a screen composition: nothing is left to draw. */
JNIEXPORT void JNICALL MC(initRefresh3)(JNIEnv *env, jobject self, jobject canvas)
{
}

/* Checks and unlocks nothing. */
JNIEXPORT void JNICALL MC(dersfdbdfhthgx6xgf)(JNIEnv *env, jobject self, jstring key)
{
}
