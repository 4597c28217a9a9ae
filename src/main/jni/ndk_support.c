/*
 * ndk_support.c - the native library NDK-SUPPORT (libNDK-SUPPORT.so), loaded by
 * System.loadLibrary("NDK-SUPPORT") in ADV_SYSTEM and View_FLAME.
 *
 * Pixel functions for View_FLAME: AddTRNCopy, SubTRNCopy, MaskTRNCopy (copies into the
 * screen frame) and MonotoneFilter, SaturationFilter, SepiaFilter, SoftFilter (filters).
 * Pixel arrays are int[] filled by Bitmap.copyPixelsToBuffer from ARGB_8888 bitmaps: each int
 * holds the pixel's four bytes as the graphics library keeps them in memory, alpha last and the
 * colour premultiplied by alpha. Android keeps R, G, B, A; a desktop Skia (Robolectric's host
 * graphics) keeps B, G, R, A. The copies treat the three colour bytes alike; the colour filters
 * ask once which byte is red (redByte).
 *
 * DecodeFilter, DecodeFilter2 (View_FLAME) and DecodeFilter3 (ADV_SYSTEM) are stand-ins that
 * decode nothing: DecodeFilter leaves the bytes as they are and returns the key it was given;
 * DecodeFilter2 and DecodeFilter3 write nothing and return 1 (failure).
 */
#include <jni.h>

#define ADD 0
#define SUB 1
#define MASK 2
#define MONO 0
#define SEPIA 1
#define SAT 2

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

/*
 * Copies the w x h source (packed, w ints per row) into the frame (fw ints per row, fh rows)
 * at (dx, dy), clipped to the frame; dx and dy may be negative.
 */
static jint copy(JNIEnv *env, jintArray srcA, jintArray dstA, jbyteArray maskA, jint dx, jint dy,
                 jint w, jint h, jint lvl, jint fw, jint fh, int mode)
{
    long x0, y0, x1, y1, x, y, slen, dlen, mlen = 0;
    int k = clamp(lvl, 0, 255), c;
    jint *s, *d;
    jbyte *m = NULL;

    if (!srcA || !dstA || (mode == MASK && !maskA) || w <= 0 || h <= 0 || fw <= 0 || fh <= 0)
        return -1;
    slen = (*env)->GetArrayLength(env, srcA);
    dlen = (*env)->GetArrayLength(env, dstA);
    if (mode == MASK)
        mlen = (*env)->GetArrayLength(env, maskA);
    if (fh > dlen / fw)
        fh = (jint)(dlen / fw);
    x0 = dx < 0 ? -(long)dx : 0;
    y0 = dy < 0 ? -(long)dy : 0;
    x1 = (long)dx + w > fw ? (long)fw - dx : w;
    y1 = (long)dy + h > fh ? (long)fh - dy : h;
    if (y1 > slen / w)
        y1 = slen / w;
    if (x0 >= x1 || y0 >= y1)
        return 0;

    s = (*env)->GetPrimitiveArrayCritical(env, srcA, NULL);
    d = (*env)->GetPrimitiveArrayCritical(env, dstA, NULL);
    if (mode == MASK)
        m = (*env)->GetPrimitiveArrayCritical(env, maskA, NULL);
    for (y = y0; y < y1; y++) {
        for (x = x0; x < x1; x++) {
            unsigned char *sp = (unsigned char *)&s[y * w + x];
            unsigned char *dp = (unsigned char *)&d[(dy + y) * fw + dx + x];
            if (mode == ADD) {
                /* dst + src * lvl/255: the colour already carries the source alpha */
                for (c = 0; c < 3; c++)
                    dp[c] = (unsigned char)clamp(dp[c] + sp[c] * k / 255, 0, 255);
            } else if (mode == SUB) {
                for (c = 0; c < 3; c++)
                    dp[c] = (unsigned char)clamp(dp[c] - sp[c] * k / 255, 0, 255);
            } else {
                /* rule wipe: mask byte (unsigned) for frame pixel (X, Y) is at Y*(fw/4) + X/4 */
                long i = (dy + y) * (fw >> 2) + ((dx + x) >> 2);
                if (i < mlen && (m[i] & 0xff) < lvl) {
                    int a = sp[3]; /* source over dst; an opaque source pixel is copied as is */
                    for (c = 0; c < 4; c++)
                        dp[c] = (unsigned char)clamp(sp[c] + dp[c] * (255 - a) / 255, 0, 255);
                }
            }
        }
    }
    if (m)
        (*env)->ReleasePrimitiveArrayCritical(env, maskA, m, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, dstA, d, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, srcA, s, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_AddTRNCopy(JNIEnv *env, jobject self,
        jintArray src, jintArray dst, jint dx, jint dy, jint w, jint h, jint lvl, jint fw, jint fh)
{
    return copy(env, src, dst, NULL, dx, dy, w, h, lvl, fw, fh, ADD);
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_SubTRNCopy(JNIEnv *env, jobject self,
        jintArray src, jintArray dst, jint dx, jint dy, jint w, jint h, jint lvl, jint fw, jint fh)
{
    return copy(env, src, dst, NULL, dx, dy, w, h, lvl, fw, fh, SUB);
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_MaskTRNCopy(JNIEnv *env, jobject self,
        jintArray src, jintArray dst, jbyteArray mask, jint dx, jint dy, jint w, jint h, jint lvl,
        jint fw, jint fh)
{
    return copy(env, src, dst, mask, dx, dy, w, h, lvl, fw, fh, MASK);
}

/* Byte (0 or 2) that holds red: a 1x1 bitmap erased to opaque red is copied out as the callers do. */
static int redByte(JNIEnv *env)
{
    static int red = -1;
    if (red < 0) {
        jclass bc = (*env)->FindClass(env, "android/graphics/Bitmap");
        jclass cc = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
        jclass ib = (*env)->FindClass(env, "java/nio/IntBuffer");
        jobject cfg = (*env)->GetStaticObjectField(env, cc,
                (*env)->GetStaticFieldID(env, cc, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
        jobject bmp = (*env)->CallStaticObjectMethod(env, bc, (*env)->GetStaticMethodID(env, bc,
                "createBitmap", "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), 1, 1, cfg);
        jintArray px = (*env)->NewIntArray(env, 1);
        jobject buf = (*env)->CallStaticObjectMethod(env, ib,
                (*env)->GetStaticMethodID(env, ib, "wrap", "([I)Ljava/nio/IntBuffer;"), px);
        jint v = 0;
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "eraseColor", "(I)V"), (jint)0xffff0000);
        (*env)->CallVoidMethod(env, bmp, (*env)->GetMethodID(env, bc, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"), buf);
        (*env)->GetIntArrayRegion(env, px, 0, 1, &v);
        red = ((unsigned char *)&v)[0] == 0xff ? 0 : 2;
    }
    return red;
}

/*
 * Colour filters on w*h pixels in place; alpha is kept. Level 0 is the full effect and 255 the
 * original; in between the two are mixed. Colours are clamped to alpha (premultiplied).
 */
static jint tone(JNIEnv *env, jintArray pixA, jint w, jint h, jint lvl, int mode)
{
    long n = (long)w * h, i;
    int k = clamp(lvl, 0, 255), c, e[3], R, B, at[3];
    unsigned char *base, *p;

    if (!pixA || w <= 0 || h <= 0 || n > (*env)->GetArrayLength(env, pixA))
        return -1;
    R = redByte(env);
    B = 2 - R;
    at[0] = R, at[1] = 1, at[2] = B; /* red, green, blue */
    base = (*env)->GetPrimitiveArrayCritical(env, pixA, NULL);
    for (i = 0, p = base; i < n; i++, p += 4) {
        int r = p[R], g = p[1], b = p[B], y = (77 * r + 150 * g + 29 * b) >> 8;
        if (mode == MONO) {
            e[0] = e[1] = e[2] = y;
        } else if (mode == SEPIA) {
            e[0] = (402 * r + 787 * g + 194 * b) >> 10;
            e[1] = (357 * r + 702 * g + 172 * b) >> 10;
            e[2] = (279 * r + 547 * g + 134 * b) >> 10;
        } else {
            /* saturation boost: colours move 1.5x away from their grey (Monotone is the cut) */
            e[0] = y + (r - y) * 3 / 2;
            e[1] = y + (g - y) * 3 / 2;
            e[2] = y + (b - y) * 3 / 2;
        }
        for (c = 0; c < 3; c++)
            p[at[c]] = (unsigned char)clamp((e[c] * (255 - k) + p[at[c]] * k) / 255, 0, p[3]);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, pixA, base, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_MonotoneFilter(JNIEnv *env, jobject self,
        jintArray work, jintArray pixels, jint x, jint y, jint w, jint h, jint lvl)
{
    return tone(env, pixels, w, h, lvl, MONO);
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_SepiaFilter(JNIEnv *env, jobject self,
        jintArray work, jintArray pixels, jint x, jint y, jint w, jint h, jint lvl)
{
    return tone(env, pixels, w, h, lvl, SEPIA);
}

JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_SaturationFilter(JNIEnv *env, jobject self,
        jintArray work, jintArray pixels, jint x, jint y, jint w, jint h, jint lvl)
{
    return tone(env, pixels, w, h, lvl, SAT);
}

/* One pass of a box blur of radius r, along rows or (vertical) along columns, from s into d. */
static void blur(const unsigned char *s, unsigned char *d, long w, long h, long r, int vertical)
{
    long lines = vertical ? w : h, len = vertical ? h : w, step = vertical ? w : 1, i, j, t;
    for (i = 0; i < lines; i++) {
        const unsigned char *q = s + 4 * (vertical ? i : i * w);
        unsigned char *o = d + 4 * (vertical ? i : i * w);
        for (j = 0; j < len; j++) {
            long lo = j - r < 0 ? 0 : j - r, hi = j + r >= len ? len - 1 : j + r;
            unsigned char *op = o + 4 * j * step;
            int sum[3] = {0, 0, 0}, c;
            for (t = lo; t <= hi; t++)
                for (c = 0; c < 3; c++)
                    sum[c] += q[4 * t * step + c];
            op[3] = q[4 * j * step + 3];
            for (c = 0; c < 3; c++)
                op[c] = (unsigned char)clamp(sum[c] / (int)(hi - lo + 1), 0, op[3]);
        }
    }
}

/* Box blur of size lvl x lvl (odd, 1..15; 1 leaves the pixels as they are), via work. */
JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_SoftFilter(JNIEnv *env, jobject self,
        jintArray work, jintArray pixels, jint x, jint y, jint w, jint h, jint lvl)
{
    long n = (long)w * h, r = clamp(lvl, 1, 15) / 2;
    unsigned char *s, *p;

    if (!work || !pixels || w <= 0 || h <= 0 || n > (*env)->GetArrayLength(env, pixels)
            || n > (*env)->GetArrayLength(env, work))
        return -1;
    if (r == 0)
        return 0;
    p = (*env)->GetPrimitiveArrayCritical(env, pixels, NULL);
    s = (*env)->GetPrimitiveArrayCritical(env, work, NULL);
    blur(p, s, w, h, r, 0);
    blur(s, p, w, h, r, 1);
    (*env)->ReleasePrimitiveArrayCritical(env, work, s, 0);
    (*env)->ReleasePrimitiveArrayCritical(env, pixels, p, 0);
    return 0;
}

/* Stand-in: no decoding; returns the key it was given. */
JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_DecodeFilter(JNIEnv *env, jclass cls,
        jbyteArray data, jint len, jint key)
{
    return key;
}

/* Stand-in: writes nothing, returns failure. */
JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_View_1FLAME_DecodeFilter2(JNIEnv *env, jclass cls,
        jbyteArray in, jint len, jint key, jbyteArray out, jint block)
{
    return 1;
}

/* Stand-in: writes nothing, returns failure (the caller then returns null). */
JNIEXPORT jint JNICALL Java_com_allevel_ADV_1DR_101_ADV_1SYSTEM_DecodeFilter3(JNIEnv *env, jclass cls,
        jbyteArray in, jint inLen, jint rate, jbyteArray out, jint outLen, jint key)
{
    return 1;
}
