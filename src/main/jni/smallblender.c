/*
 * smallblender: the natives of com.dorvator.prohdr.SmallBlender.
 * Pixels are read and written through the Java Bitmap methods (getPixels/setPixels give
 * unpremultiplied ARGB; an ALPHA_8 bitmap keeps its value in the top byte).
 * Slider parameters: 0 brightness, 1 contrast, 2 saturation, 3 warmth, 4 tint (0 = unchanged),
 * 5 black level, 6 white level (0 and 255 = unchanged). Levels are stretched first, then the
 * brightness curve, contrast, saturation, warmth and tint.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define CONFIG_SIG "()Landroid/graphics/Bitmap$Config;"

typedef struct { int w, h, a8; jint *px; } Img;

static int clampi(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }
static float clampf(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

static int call_int(JNIEnv *env, jobject o, jclass c, const char *name)
{
	jmethodID m = (*env)->GetMethodID(env, c, name, "()I");
	return m ? (*env)->CallIntMethod(env, o, m) : 0;
}

/* Reads a bitmap's size, config and pixels; 0 on failure (px stays NULL). */
static int img_load(JNIEnv *env, jobject bm, Img *im)
{
	jclass c;
	jmethodID m;
	jobject cfg;
	jintArray arr;
	im->px = NULL;
	im->w = im->h = im->a8 = 0;
	if (bm == NULL)
		return 0;
	c = (*env)->GetObjectClass(env, bm);
	im->w = call_int(env, bm, c, "getWidth");
	im->h = call_int(env, bm, c, "getHeight");
	if ((*env)->ExceptionCheck(env) || im->w <= 0 || im->h <= 0)
		return 0;
	m = (*env)->GetMethodID(env, c, "getConfig", CONFIG_SIG);
	cfg = m ? (*env)->CallObjectMethod(env, bm, m) : NULL;
	if (cfg != NULL) {
		jclass cc = (*env)->GetObjectClass(env, cfg);
		jfieldID f = (*env)->GetStaticFieldID(env, cc, "ALPHA_8", "Landroid/graphics/Bitmap$Config;");
		if (f != NULL)
			im->a8 = (*env)->IsSameObject(env, cfg, (*env)->GetStaticObjectField(env, cc, f));
	}
	(*env)->ExceptionClear(env);
	m = (*env)->GetMethodID(env, c, "getPixels", "([IIIIIII)V");
	arr = (*env)->NewIntArray(env, im->w * im->h);
	if (m == NULL || arr == NULL)
		return 0;
	(*env)->CallVoidMethod(env, bm, m, arr, 0, im->w, 0, 0, im->w, im->h);
	if ((*env)->ExceptionCheck(env))
		return 0;
	im->px = malloc(sizeof(jint) * im->w * im->h);
	if (im->px)
		(*env)->GetIntArrayRegion(env, arr, 0, im->w * im->h, im->px);
	(*env)->DeleteLocalRef(env, arr);
	return im->px != NULL;
}

/* Writes pixels back. A decoded bitmap is immutable, and setPixels refuses it (native code on a
 * phone writes such pixels directly): then they go into a mutable copy, whose raw pixels are
 * copied over through a buffer. */
static void img_store(JNIEnv *env, jobject bm, Img *im)
{
	jclass c = (*env)->GetObjectClass(env, bm);
	jmethodID m = (*env)->GetMethodID(env, c, "setPixels", "([IIIIIII)V");
	jmethodID mut = (*env)->GetMethodID(env, c, "isMutable", "()Z");
	jintArray arr = (*env)->NewIntArray(env, im->w * im->h);
	jobject dst = bm;
	if (m == NULL || mut == NULL || arr == NULL)
		return;
	if (!(*env)->CallBooleanMethod(env, bm, mut)) {
		jobject cfg = (*env)->CallObjectMethod(env, bm, (*env)->GetMethodID(env, c, "getConfig", CONFIG_SIG));
		dst = (*env)->CallObjectMethod(env, bm, (*env)->GetMethodID(env, c, "copy",
				"(Landroid/graphics/Bitmap$Config;Z)Landroid/graphics/Bitmap;"), cfg, JNI_TRUE);
		if ((*env)->ExceptionCheck(env) || dst == NULL)
			return;
	}
	(*env)->SetIntArrayRegion(env, arr, 0, im->w * im->h, im->px);
	(*env)->CallVoidMethod(env, dst, m, arr, 0, im->w, 0, 0, im->w, im->h);
	(*env)->DeleteLocalRef(env, arr);
	if (dst != bm && !(*env)->ExceptionCheck(env)) {
		int size = call_int(env, dst, c, "getByteCount");
		void *raw = malloc(size);
		if (raw) {
			(*env)->CallVoidMethod(env, dst, (*env)->GetMethodID(env, c, "copyPixelsToBuffer", "(Ljava/nio/Buffer;)V"),
					(*env)->NewDirectByteBuffer(env, raw, size));
			if (!(*env)->ExceptionCheck(env))
				(*env)->CallVoidMethod(env, bm, (*env)->GetMethodID(env, c, "copyPixelsFromBuffer",
						"(Ljava/nio/Buffer;)V"), (*env)->NewDirectByteBuffer(env, raw, size));
			free(raw);
		}
		if (!(*env)->ExceptionCheck(env))
			(*env)->CallVoidMethod(env, dst, (*env)->GetMethodID(env, c, "recycle", "()V"));
	}
}

static int luma(jint p)
{
	return (77 * ((p >> 16) & 255) + 150 * ((p >> 8) & 255) + 29 * (p & 255) + 128) >> 8;
}

/* Grey levels of a bitmap: the value of an ALPHA_8 one, the luma of a colour one. */
static unsigned char *img_gray(const Img *im)
{
	int i, n = im->w * im->h;
	unsigned char *g = malloc(n);
	for (i = 0; g && i < n; i++)
		g[i] = im->a8 ? (im->px[i] >> 24) & 255 : luma(im->px[i]);
	return g;
}

static void get_floats(JNIEnv *env, jfloatArray a, float *p, int n)
{
	int len = a ? (*env)->GetArrayLength(env, a) : 0;
	memset(p, 0, sizeof(float) * n);
	p[6] = 255;
	if (len > 0)
		(*env)->GetFloatArrayRegion(env, a, 0, len < n ? len : n, p);
}

/* ---- sliders ---- */

typedef struct { unsigned char lut[256]; float sat, gr, gg, gb; } Sliders;

static void sliders_init(Sliders *s, const float *p)
{
	float blk = p[5], wht = p[6], gam = powf(2.f, -p[0] / 2), con = powf(2.f, p[1] / 4);
	int v;
	if (wht - blk < 1)
		wht = blk + 1;
	for (v = 0; v < 256; v++) {
		float x = clampf((v - blk) / (wht - blk), 0, 1);
		x = powf(x, gam);
		x = 0.5f + (x - 0.5f) * con;
		s->lut[v] = clampi((int) lrintf(x * 255), 0, 255);
	}
	s->sat = p[2] < -5 ? 0 : 1 + p[2] / 5;
	s->gr = (1 + 0.04f * p[3]) * (1 - 0.02f * p[4]);
	s->gb = (1 - 0.04f * p[3]) * (1 - 0.02f * p[4]);
	s->gg = 1 + 0.04f * p[4];
}

static jint slider_px(const Sliders *s, jint px)
{
	float r = s->lut[(px >> 16) & 255], g = s->lut[(px >> 8) & 255], b = s->lut[px & 255];
	float y = 0.299f * r + 0.587f * g + 0.114f * b;
	r = (y + (r - y) * s->sat) * s->gr;
	g = (y + (g - y) * s->sat) * s->gg;
	b = (y + (b - y) * s->sat) * s->gb;
	return (px & 0xff000000) | (clampi((int) lrintf(r), 0, 255) << 16)
		| (clampi((int) lrintf(g), 0, 255) << 8) | clampi((int) lrintf(b), 0, 255);
}

static void slider_run(JNIEnv *env, jobject in, jobject out, jfloatArray params)
{
	Img im = {0};
	Sliders s;
	float p[7];
	int i, n;
	get_floats(env, params, p, 7);
	if (img_load(env, in, &im)) {
		sliders_init(&s, p);
		for (i = 0, n = im.w * im.h; i < n; i++)
			im.px[i] = slider_px(&s, im.px[i]);
		img_store(env, out, &im);
	}
	free(im.px);
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_sliderBitmaps(JNIEnv *env, jobject self,
	jobject in, jobject out, jfloatArray params)
{
	slider_run(env, in, out, params);
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_sliderBitmapInPlace(JNIEnv *env, jobject self,
	jobject bm, jfloatArray params)
{
	slider_run(env, bm, bm, params);
}

/* ---- autoSliders ---- */

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_autoSliders(JNIEnv *env, jobject self,
	jobject bm, jfloatArray params)
{
	Img im = {0};
	long hist[256] = {0}, n, acc;
	int i, blk, wht;
	double sum = 0, m;
	float p[7] = {0, 0, 0, 0, 0, 0, 255};
	if (!img_load(env, bm, &im)) {
		free(im.px);
		return;
	}
	n = (long) im.w * im.h;
	for (i = 0; i < n; i++) {
		jint px = im.px[i];
		hist[(px >> 16) & 255]++;
		hist[(px >> 8) & 255]++;
		hist[px & 255]++;
	}
	/* levels at 0.5 % and 99.5 % of all channel values */
	for (blk = 0, acc = 0; blk < 255 && (acc += hist[blk]) <= 3 * n / 200; blk++)
		;
	for (wht = 255, acc = 0; wht > 0 && (acc += hist[wht]) <= 3 * n / 200; wht--)
		;
	if (wht - blk < 16) {
		int mid = (wht + blk) / 2;
		blk = clampi(mid - 8, 0, 239);
		wht = blk + 16;
	}
	p[5] = blk;
	p[6] = wht;
	for (i = 0; i < n; i++)
		sum += clampf((float) (luma(im.px[i]) - blk) / (wht - blk), 0, 1);
	m = sum / n;
	/* brightness whose curve x^(2^(-b/2)) takes the mean to middle grey */
	if (m > 0.01 && m < 0.99)
		p[0] = clampf((float) (2 * log2(log(m) / log(0.5))), -5, 5);
	(*env)->SetFloatArrayRegion(env, params, 0, 7, p);
	free(im.px);
}

/* ---- grey mask ---- */

/* Box blur (radius r, edges clamped) along x then y. */
static void box_blur(int *v, int w, int h, int r)
{
	int *t = malloc(sizeof(int) * (w > h ? w : h));
	int x, y, k, s;
	for (y = 0; t && y < h; y++) {
		for (x = 0; x < w; x++) {
			for (s = 0, k = -r; k <= r; k++)
				s += v[y * w + clampi(x + k, 0, w - 1)];
			t[x] = s / (2 * r + 1);
		}
		memcpy(v + y * w, t, sizeof(int) * w);
	}
	for (x = 0; t && x < w; x++) {
		for (y = 0; y < h; y++) {
			for (s = 0, k = -r; k <= r; k++)
				s += v[clampi(y + k, 0, h - 1) * w + x];
			t[y] = s / (2 * r + 1);
		}
		for (y = 0; y < h; y++)
			v[y * w + x] = t[y];
	}
	free(t);
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_blurQuarterGrayBitmaps(JNIEnv *env, jobject self,
	jobject in, jobject out)
{
	Img a = {0}, b = {0};
	unsigned char *g = NULL;
	int *v = NULL;
	int x, y, xx, yy, i, r;
	if (img_load(env, in, &a) && img_load(env, out, &b) && (g = img_gray(&a))
			&& (v = malloc(sizeof(int) * b.w * b.h))) {
		for (y = 0; y < b.h; y++)
			for (x = 0; x < b.w; x++) {
				int x0 = x * a.w / b.w, x1 = (x + 1) * a.w / b.w, y0 = y * a.h / b.h, y1 = (y + 1) * a.h / b.h;
				int s = 0, c = 0;
				for (yy = y0; yy < y1 || yy == y0; yy++)
					for (xx = x0; xx < x1 || xx == x0; xx++, c++)
						s += g[clampi(yy, 0, a.h - 1) * a.w + clampi(xx, 0, a.w - 1)];
				v[y * b.w + x] = s / c;
			}
		r = (b.w < b.h ? b.w : b.h) / 40 + 1;
		for (i = 0; i < 3; i++)
			box_blur(v, b.w, b.h, r);
		for (i = 0; i < b.w * b.h; i++)
			b.px[i] = b.a8 ? (jint) ((unsigned) v[i] << 24) : (jint) (0xff000000u | v[i] * 0x010101u);
		img_store(env, out, &b);
	}
	free(v);
	free(g);
	free(a.px);
	free(b.px);
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_putMaskIntoBitmap(JNIEnv *env, jobject self,
	jobject mask, jobject bitmap)
{
	Img m = {0}, b = {0};
	unsigned char *g = NULL;
	int x, y;
	if (img_load(env, mask, &m) && img_load(env, bitmap, &b) && (g = img_gray(&m))) {
		jclass c = (*env)->GetObjectClass(env, bitmap);
		jmethodID sha = (*env)->GetMethodID(env, c, "setHasAlpha", "(Z)V");
		for (y = 0; y < b.h; y++)
			for (x = 0; x < b.w; x++) {
				/* opaque up to grey 150, transparent from 235 on, smooth between */
				float t = clampf((g[clampi(y, 0, m.h - 1) * m.w + clampi(x, 0, m.w - 1)] - 150) / 85.f, 0, 1);
				int alpha = (int) lrintf(255 * (1 - t * t * (3 - 2 * t)));
				b.px[y * b.w + x] = (b.px[y * b.w + x] & 0xffffff) | (alpha << 24);
			}
		if (sha)
			(*env)->CallVoidMethod(env, bitmap, sha, JNI_TRUE);
		(*env)->ExceptionClear(env);
		img_store(env, bitmap, &b);
	}
	free(g);
	free(m.px);
	free(b.px);
}

/* ---- alignment ---- */

/* One pyramid level of one frame: median threshold bits and the bits far enough from it. */
typedef struct { int w, h; unsigned char *g, *bit, *use; } Level;

static void level_bits(Level *l)
{
	long hist[256] = {0}, acc = 0;
	int i, n = l->w * l->h, med = 0;
	if (l->g == NULL || n <= 0)
		return;
	for (i = 0; i < n; i++)
		hist[l->g[i]]++;
	while (med < 255 && (acc += hist[med]) < n / 2)
		med++;
	l->bit = malloc(n);
	l->use = malloc(n);
	for (i = 0; l->bit && l->use && i < n; i++) {
		l->bit[i] = l->g[i] > med;
		l->use[i] = abs(l->g[i] - med) > 4;
	}
}

static void level_half(const Level *a, Level *b)
{
	int x, y;
	b->w = a->w / 2;
	b->h = a->h / 2;
	b->g = malloc(b->w * b->h);
	for (y = 0; b->g && y < b->h; y++)
		for (x = 0; x < b->w; x++) {
			const unsigned char *s = a->g + 2 * y * a->w + 2 * x;
			b->g[y * b->w + x] = (s[0] + s[1] + s[a->w] + s[a->w + 1] + 2) / 4;
		}
}

/* Share of differing bits when b's pixel p is laid on a at q = R(-th) (p - c) + c - (tx, ty). */
static double align_cost(const Level *a, const Level *b, double tx, double ty, double th, int step)
{
	double cs = cos(th), sn = sin(th), cx = b->w / 2.0, cy = b->h / 2.0;
	long diff = 0, n = 0;
	int x, y;
	for (y = 0; y < b->h; y += step)
		for (x = 0; x < b->w; x += step) {
			double px = x - cx, py = y - cy;
			int qx = (int) floor(cs * px + sn * py + cx - tx + 0.5);
			int qy = (int) floor(-sn * px + cs * py + cy - ty + 0.5);
			int i = y * b->w + x, j = qy * a->w + qx;
			if (qx < 0 || qy < 0 || qx >= a->w || qy >= a->h || !b->use[i] || !a->use[j])
				continue;
			n++;
			diff += b->bit[i] != a->bit[j];
		}
	return n < (long) b->w * b->h / (20 * step * step) + 1 ? 1.0 : (double) diff / n;
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_alignBitmaps(JNIEnv *env, jobject self,
	jobject bma, jobject bmb, jfloatArray out)
{
	Img ia = {0}, ib = {0};
	Level la[8], lb[8];
	int nl = 0, k, i, dx, dy, dt;
	double tx = 0, ty = 0, th = 0, best = 2, cx, cy, cs, sn;
	float res[5] = {0, 0, 0, 0, 1};
	memset(la, 0, sizeof la);
	memset(lb, 0, sizeof lb);
	if (img_load(env, bma, &ia) && img_load(env, bmb, &ib)) {
		la[0].w = ia.w; la[0].h = ia.h; la[0].g = img_gray(&ia);
		lb[0].w = ib.w; lb[0].h = ib.h; lb[0].g = img_gray(&ib);
		while (nl < 6 && la[nl].w >= 32 && la[nl].h >= 32 && lb[nl].w >= 32 && lb[nl].h >= 32) {
			level_half(&la[nl], &la[nl + 1]);
			level_half(&lb[nl], &lb[nl + 1]);
			nl++;
		}
		for (k = 0; k <= nl; k++) {
			level_bits(&la[k]);
			level_bits(&lb[k]);
		}
		/* coarsest level: every shift within 4 pixels, no turn */
		for (dy = -4; dy <= 4; dy++)
			for (dx = -4; dx <= 4; dx++) {
				double c = align_cost(&la[nl], &lb[nl], dx, dy, 0, 1);
				if (c < best) {
					best = c;
					tx = dx;
					ty = dy;
				}
			}
		/* finer levels: walk shift (1 pixel) and turn (1 pixel at the border) downhill */
		for (k = nl; k >= 0; k--) {
			const Level *a = &la[k], *b = &lb[k];
			int step = b->w * b->h > 200000 ? 2 : 1;
			double dth = 2.0 / (b->w > b->h ? b->w : b->h);
			if (k < nl) {
				tx *= 2;
				ty *= 2;
			}
			for (i = 0; i < (k == 0 ? 2 : 1); i++, dth /= 2) {
				int moves = 0, moved = 1;
				best = align_cost(a, b, tx, ty, th, step);
				while (moved && moves++ < 20) {
					double bx = tx, by = ty, bt = th;
					moved = 0;
					for (dt = -1; dt <= 1; dt++)
						for (dy = -1; dy <= 1; dy++)
							for (dx = -1; dx <= 1; dx++) {
								double c = align_cost(a, b, tx + dx, ty + dy, th + dt * dth, step);
								if (c < best - 1e-9) {
									best = c;
									bx = tx + dx;
									by = ty + dy;
									bt = th + dt * dth;
									moved = 1;
								}
							}
					tx = bx;
					ty = by;
					th = bt;
				}
			}
		}
		/* turn about the centre into a turn about the origin: s = t - c + R(-th) c */
		cx = ib.w / 2.0;
		cy = ib.h / 2.0;
		cs = cos(th);
		sn = sin(th);
		res[0] = (float) (tx - cx + cs * cx + sn * cy);
		res[1] = (float) (ty - cy - sn * cx + cs * cy);
		res[2] = (float) th;
		res[3] = (float) sn;
		res[4] = (float) cs;
	}
	(*env)->SetFloatArrayRegion(env, out, 0, 5, res);
	for (k = 0; k < 8; k++) {
		free(la[k].g); free(la[k].bit); free(la[k].use);
		free(lb[k].g); free(lb[k].bit); free(lb[k].use);
	}
	free(ia.px);
	free(ib.px);
}

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_computeCrop(JNIEnv *env, jobject self,
	jfloatArray motion, jintArray rect)
{
	float m[5] = {0, 0, 0, 0, 1};
	jint r[4] = {0, 0, 0, 0};
	double w, h, cs, sn, qx[4], qy[4], l, t, rt, bt;
	int i;
	(*env)->GetFloatArrayRegion(env, motion, 0, 3, m);
	(*env)->GetIntArrayRegion(env, rect, 0, 2, r);
	w = r[0];
	h = r[1];
	cs = cos(m[2]);
	sn = sin(m[2]);
	/* the second frame's corners (0,0) (w,0) (0,h) (w,h) where it is drawn: R(-th) p - s */
	for (i = 0; i < 4; i++) {
		double px = (i & 1) ? w : 0, py = (i & 2) ? h : 0;
		qx[i] = cs * px + sn * py - m[0];
		qy[i] = -sn * px + cs * py - m[1];
	}
	l = fmax(0, fmax(qx[0], qx[2]));
	rt = fmin(w, fmin(qx[1], qx[3]));
	t = fmax(0, fmax(qy[0], qy[1]));
	bt = fmin(h, fmin(qy[2], qy[3]));
	r[0] = clampi((int) ceil(l - 1e-4), 0, r[0] - 1);
	r[1] = clampi((int) ceil(t - 1e-4), 0, r[1] - 1);
	r[2] = clampi((int) floor(rt + 1e-4) - r[0], 1, (int) w - r[0]);
	r[3] = clampi((int) floor(bt + 1e-4) - r[1], 1, (int) h - r[1]);
	(*env)->SetIntArrayRegion(env, rect, 0, 4, r);
}

/* ---- choice of frames and the dark frame's correction ---- */

JNIEXPORT void JNICALL Java_com_dorvator_prohdr_SmallBlender_computeBestAdjustments(JNIEnv *env, jobject self,
	jobject dark, jobject normal, jobject bright, jintArray indices, jfloatArray darkParams, jfloatArray brightParams)
{
	Img d = {0}, n = {0}, b = {0};
	jint idx[2] = {0, 0};
	float p[7], q[7];
	int i, c, k, w, h, best = 0;
	long hi = 0, lo = 0, cnt = 0, *pairs = calloc(65536, sizeof(long));
	if (pairs && img_load(env, dark, &d) && img_load(env, normal, &n) && img_load(env, bright, &b)) {
		const Img *sd, *sb;
		Sliders target, s;
		double err, least = -1;
		w = d.w < n.w ? d.w : n.w;
		w = w < b.w ? w : b.w;
		h = d.h < n.h ? d.h : n.h;
		h = h < b.h ? h : b.h;
		/* highlights clipped in the normal frame that the dark frame keeps, and shadows
		 * crushed in the normal frame that the bright frame lifts */
		for (i = 0; i < w * h; i++) {
			int x = i % w, y = i / w;
			jint pn = n.px[y * n.w + x], pd = d.px[y * d.w + x], pb = b.px[y * b.w + x];
			int mn = 0, md = 0;
			for (c = 0; c < 24; c += 8) {
				mn = clampi((pn >> c) & 255, mn, 255);
				md = clampi((pd >> c) & 255, md, 255);
			}
			hi += mn >= 250 && md < 250;
			lo += luma(pn) <= 10 && luma(pb) > 10;
		}
		idx[0] = hi <= (long) w * h / 500;
		idx[1] = lo <= (long) w * h / 500;
		(*env)->SetIntArrayRegion(env, indices, 0, 2, idx);
		/* the frames SmallHDRTask will blend (it looks at indices[0] first) */
		sd = idx[0] ? &n : &d;
		sb = !idx[0] && idx[1] ? &n : &b;
		/* pairs of channel values where both frames are well exposed */
		for (i = 0; i < w * h; i++) {
			int x = i % w, y = i / w;
			jint qd = sd->px[y * sd->w + x], qb = sb->px[y * sb->w + x];
			for (c = 0; c < 24; c += 8) {
				int u = (qd >> c) & 255, v = (qb >> c) & 255;
				if (u >= 12 && u <= 243 && v >= 12 && v <= 243) {
					pairs[u * 256 + v]++;
					cnt++;
				}
			}
		}
		get_floats(env, darkParams, p, 7);
		/* the brightness that, with the other current sliders, takes those dark tones nearest to
		 * the bright frame's under the current sliders; a curve keeps the highlights a gain
		 * would clip */
		if (cnt >= 30) {
			sliders_init(&target, p);
			memcpy(q, p, sizeof q);
			for (k = -100; k <= 100; k++) {
				q[0] = k * 0.05f;
				sliders_init(&s, q);
				for (i = 0, err = 0; i < 65536; i++)
					if (pairs[i])
						err += pairs[i] * (double) abs(s.lut[i >> 8] - target.lut[i & 255]);
				if (least < 0 || err < least) {
					least = err;
					best = k;
				}
			}
			p[0] = best * 0.05f;
			(*env)->SetFloatArrayRegion(env, darkParams, 0, 7, p);
		}
	}
	free(pairs);
	free(d.px);
	free(n.px);
	free(b.px);
}
