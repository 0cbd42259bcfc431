/*
 * Stand-in for the app's native effects library (libsketch-library.so), a renderer that is not
 * rebuilt here. It gives each effect code a plain look computed from the input's own pixels:
 * edges (codes 0, 1, 2), a sketch with the colour mixed back in (code 3), or four grey levels
 * (every other code); then the texture map and the two tint colours are multiplied in.
 */
#include <jni.h>
#include <stdlib.h>

static int luminance(jint p)
{
	return (((p >> 16) & 0xff) * 299 + ((p >> 8) & 0xff) * 587 + (p & 0xff) * 114) / 1000;
}

static int clamp(int v)
{
	return v < 0 ? 0 : v > 255 ? 255 : v;
}

static jint multiply(jint p, jint c)
{
	int r = ((p >> 16) & 0xff) * ((c >> 16) & 0xff) / 255;
	int g = ((p >> 8) & 0xff) * ((c >> 8) & 0xff) / 255;
	int b = (p & 0xff) * (c & 0xff) / 255;
	return (p & 0xff000000) | (r << 16) | (g << 8) | b;
}

static jint grey(jint alpha_from, int v)
{
	return (alpha_from & 0xff000000) | (v << 16) | (v << 8) | v;
}

static jintArray read_pixels(JNIEnv *env, jobject bitmap, int *w, int *h)
{
	jclass cls = (*env)->GetObjectClass(env, bitmap);
	*w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	jintArray array = (*env)->NewIntArray(env, *w * *h);
	(*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V"),
		array, 0, *w, 0, 0, *w, *h);
	return array;
}

JNIEXPORT jint JNICALL Java_com_pellevan_XnSketchBase_XnSketchActivity_invokeEffect(JNIEnv *env, jclass clazz,
	jobject input, jobject map, jint effect, jint param, jint param2, jint p1, jint p2, jint p3, jint p4,
	jint p5, jint p6)
{
	int w, h, mw = 0, mh = 0;
	jintArray array = read_pixels(env, input, &w, &h);
	jint *src = (*env)->GetIntArrayElements(env, array, NULL);
	jint *dst = malloc(sizeof(jint) * (size_t) w * h);
	jintArray map_array = NULL;
	jint *tex = NULL;
	if (map != NULL)
	{
		map_array = read_pixels(env, map, &mw, &mh);
		tex = (*env)->GetIntArrayElements(env, map_array, NULL);
	}

	for (int y = 0; y < h; y++)
	{
		for (int x = 0; x < w; x++)
		{
			jint p = src[y * w + x];
			int l = luminance(p);
			int right = luminance(src[y * w + (x + 1 < w ? x + 1 : x)]);
			int down = luminance(src[(y + 1 < h ? y + 1 : y) * w + x]);
			int edge = clamp((abs(l - right) + abs(l - down)) * param / 10);
			jint out;
			if (effect == 1)
				out = grey(p, 255 - edge);
			else if (effect == 0)
				out = grey(p, edge);
			else if (effect == 2)
				out = multiply(p, grey(0, edge));
			else if (effect == 3)
			{
				int s = 255 - edge;
				int r = (s * (100 - p2) + ((p >> 16) & 0xff) * p2) / 100;
				int g = (s * (100 - p2) + ((p >> 8) & 0xff) * p2) / 100;
				int b = (s * (100 - p2) + (p & 0xff) * p2) / 100;
				out = (p & 0xff000000) | (r << 16) | (g << 8) | b;
			}
			else
				out = grey(p, (l * 4 / 256) * 255 / 3);

			if (tex != NULL)
				out = multiply(out, tex[(y % mh) * mw + x % mw]);
			if (p3 == 1)
				out = multiply(out, p4);
			if (p5 == 1)
				out = multiply(out, p6);
			dst[y * w + x] = out;
		}
	}

	(*env)->ReleaseIntArrayElements(env, array, src, JNI_ABORT);
	if (tex != NULL)
		(*env)->ReleaseIntArrayElements(env, map_array, tex, JNI_ABORT);
	(*env)->SetIntArrayRegion(env, array, 0, w * h, dst);
	free(dst);
	jclass cls = (*env)->GetObjectClass(env, input);
	(*env)->CallVoidMethod(env, input, (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V"),
		array, 0, w, 0, 0, w, h);
	return 0;
}
