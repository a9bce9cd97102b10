/* libUCMAP, arrow area: the spline of cn.braverex.arrow.SplineCurve. */
#include <jni.h>
#include <stdlib.h>

#define STEPS 20 /* samples per span between two control points */

/*
 * construct1(a, n, t): a cardinal spline with tension t through the n control points held in a as
 * x0,y0,x1,y1,... Each span P[i]..P[i+1] is sampled STEPS times, the end point is added last, and
 * the result uses the same x,y layout: (n-1)*STEPS+1 points, passing through every control point.
 */
JNIEXPORT jdoubleArray JNICALL Java_cn_braverex_arrow_SplineCurve_construct1(JNIEnv *env, jobject self,
		jdoubleArray a, jint n, jdouble t) {
	if (n < 0) n = 0;
	jsize m = n > 1 ? (n - 1) * STEPS + 1 : n;
	jdoubleArray result = (*env)->NewDoubleArray(env, 2 * m);
	if (result == NULL || n == 0) return result;
	double *p = (*env)->GetDoubleArrayElements(env, a, NULL);
	double *out = malloc(sizeof(double) * 2 * m);
	double s = (1.0 - t) / 2.0;
	int k = 0;
	for (int i = 0; i + 1 < n; i++) {
		int i0 = i > 0 ? i - 1 : i, i3 = i + 2 < n ? i + 2 : i + 1;
		for (int c = 0; c < 2; c++) {
			double p1 = p[2 * i + c], p2 = p[2 * i + 2 + c];
			double m1 = s * (p2 - p[2 * i0 + c]), m2 = s * (p[2 * i3 + c] - p1);
			for (int j = 0; j < STEPS; j++) {
				double u = (double) j / STEPS, u2 = u * u, u3 = u2 * u;
				out[2 * (k + j) + c] = (2 * u3 - 3 * u2 + 1) * p1 + (u3 - 2 * u2 + u) * m1
						+ (-2 * u3 + 3 * u2) * p2 + (u3 - u2) * m2;
			}
		}
		k += STEPS;
	}
	out[2 * k] = p[2 * (n - 1)];
	out[2 * k + 1] = p[2 * (n - 1) + 1];
	(*env)->ReleaseDoubleArrayElements(env, a, p, JNI_ABORT);
	(*env)->SetDoubleArrayRegion(env, result, 0, 2 * m, out);
	free(out);
	return result;
}
