/*
 * Stand-in for the missing native library "ffmpeg-codec" (libffmpeg-codec.so): the JNI methods of
 * lib/codec's H264Encoder, H264Decoder, Mpeg4Decoder, AMREncoder, AMREncoder2, AMRDecoder and
 * AACDecoder. Each hands on to Debian's FFmpeg: libavcodec (libx264, h264, mpeg4,
 * libopencore_amrnb, amrnb, aac) and libswscale for the colour conversion. "ffmpeg"
 * (libffmpeg.so) is those libraries themselves, linked under that name by the build.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>

#define FN(type, cls, name) JNIEXPORT type JNICALL Java_com_elvenia_mobileapp_lib_codec_##cls##_##name

typedef struct { AVCodecContext *c; AVFrame *f; AVPacket *p; struct SwsContext *s; int w, h; int64_t pts; } Ctx;
static Ctx h264enc, h264dec, mp4dec, amrenc, amrenc2, amrdec, aacdec;

/* AMR-NB frame bytes after the ToC byte, by frame type (as AMRDecoder.AMRBlockSize) */
static const int amr_size[16] = {12, 13, 15, 17, 19, 20, 26, 31, 5};

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *r) { av_log_set_level(AV_LOG_FATAL); return JNI_VERSION_1_6; }

static void ctx_close(Ctx *x)
{
	avcodec_free_context(&x->c); av_frame_free(&x->f); av_packet_free(&x->p);
	sws_freeContext(x->s); x->s = NULL; x->pts = 0;
}

/* a fresh context for codec co, or NULL */
static AVCodecContext *ctx_alloc(Ctx *x, const AVCodec *co)
{
	ctx_close(x);
	if (co && (x->c = avcodec_alloc_context3(co))) { x->f = av_frame_alloc(); x->p = av_packet_alloc(); }
	return x->c;
}

/* 1 when the codec opened, else 0 (and the context is freed) */
static int ctx_open(Ctx *x, JNIEnv *e, jbyteArray extra, int n)
{
	if (n > 0) {
		x->c->extradata = av_mallocz(n + AV_INPUT_BUFFER_PADDING_SIZE);
		x->c->extradata_size = n;
		(*e)->GetByteArrayRegion(e, extra, 0, n, (jbyte *) x->c->extradata);
	}
	if (x->f && x->p && avcodec_open2(x->c, x->c->codec, NULL) >= 0) return 1;
	ctx_close(x);
	return 0;
}

/* one packet of n bytes from arr[off] through the decoder; 1 with a frame in x->f */
static int decode(Ctx *x, JNIEnv *e, jbyteArray arr, int off, int n)
{
	if (!x->c || off < 0 || n <= 0 || off + n > (*e)->GetArrayLength(e, arr) || av_new_packet(x->p, n) < 0) return 0;
	(*e)->GetByteArrayRegion(e, arr, off, n, (jbyte *) x->p->data);
	int got = avcodec_send_packet(x->c, x->p) >= 0 && avcodec_receive_frame(x->c, x->f) >= 0;
	av_packet_unref(x->p);
	return got;
}

/* index of the next 00 00 01 at or after i, or n */
static int start_code(const uint8_t *b, int n, int i)
{
	while (i + 2 < n && (b[i] || b[i + 1] || b[i + 2] != 1)) i++;
	return i + 2 < n ? i : n;
}

/* the next Annex-B NAL unit from *i on: returns its start (after the start code) or -1, sets
 * *len and moves *i to the start code that ends it */
static int nal_next(const uint8_t *b, int n, int *i, int *len)
{
	int s = start_code(b, n, *i) + 3;
	if (s > n) return -1;
	int end = *i = start_code(b, n, s);
	while (end > s && !b[end - 1]) end--;       /* zero byte of a following 4-byte start code */
	*len = end - s;
	return s;
}

/* ---- video decoders: Annex-B H.264 or MPEG-4 part 2 to the caller's Bitmap ---- */

static jint video_init(Ctx *x, JNIEnv *e, enum AVCodecID id, jbyteArray cfg, jint n)
{
	if (!ctx_alloc(x, avcodec_find_decoder(id))) return 0;
	x->c->thread_count = 1;                     /* a picture for each frame, without delay */
	x->c->flags |= AV_CODEC_FLAG_LOW_DELAY;
	return ctx_open(x, e, cfg, n);
}

/* decodes n bytes; a picture is scaled to the Bitmap's size and set with Bitmap.setPixels */
static jint video_frame(Ctx *x, JNIEnv *e, jobject bmp, jbyteArray data, jint n)
{
	if (!bmp || !decode(x, e, data, 0, n)) return 0;
	jclass bc = (*e)->GetObjectClass(e, bmp);
	int w = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getWidth", "()I"));
	int h = (*e)->CallIntMethod(e, bmp, (*e)->GetMethodID(e, bc, "getHeight", "()I"));
	x->s = sws_getCachedContext(x->s, x->f->width, x->f->height, x->f->format, w, h,
			AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);   /* RGB32: the int 0xAARRGGBB */
	int *px = malloc((size_t) w * h * 4);
	jintArray a = px && x->s ? (*e)->NewIntArray(e, w * h) : NULL;
	if (a) {
		uint8_t *dst[4] = {(uint8_t *) px}; int ls[4] = {w * 4};
		sws_scale(x->s, (const uint8_t * const *) x->f->data, x->f->linesize, 0, x->f->height, dst, ls);
		(*e)->SetIntArrayRegion(e, a, 0, w * h, px);
		(*e)->CallVoidMethod(e, bmp, (*e)->GetMethodID(e, bc, "setPixels", "([IIIIIII)V"), a, 0, w, 0, 0, w, h);
		(*e)->DeleteLocalRef(e, a);
	}
	free(px);
	av_frame_unref(x->f);
	return a != NULL;
}

FN(jint, H264Decoder, naInitDecoder)(JNIEnv *e, jclass c, jbyteArray sps, jint n) { return video_init(&h264dec, e, AV_CODEC_ID_H264, sps, n); }
FN(jint, H264Decoder, naDecodeFrame)(JNIEnv *e, jclass c, jobject bmp, jbyteArray d, jint n) { return video_frame(&h264dec, e, bmp, d, n); }
FN(void, H264Decoder, naCloseDecoder)(JNIEnv *e, jclass c) { ctx_close(&h264dec); }
FN(jint, Mpeg4Decoder, naInitMpeg4Decoder)(JNIEnv *e, jclass c, jbyteArray cfg, jint n) { return video_init(&mp4dec, e, AV_CODEC_ID_MPEG4, cfg, n); }
FN(jint, Mpeg4Decoder, naMpeg4DecodeFrame)(JNIEnv *e, jclass c, jobject bmp, jbyteArray d, jint n) { return video_frame(&mp4dec, e, bmp, d, n); }
FN(void, Mpeg4Decoder, naCloseMpeg4Decoder)(JNIEnv *e, jclass c) { ctx_close(&mp4dec); }

/* ---- H.264 encoder: NV21 preview frames in, Annex-B out ---- */

/* Opens libx264 (baseline, no B-frames, one slice, no delay); writes SPS and PPS, each behind a
 * 4-byte start code, to out and returns their length, or 0 */
static jint h264_init(JNIEnv *e, jint w, jint h, jint bitrate, jint fps, jbyteArray out)
{
	Ctx *x = &h264enc;
	AVCodecContext *c = ctx_alloc(x, avcodec_find_encoder(AV_CODEC_ID_H264));
	if (!c) return 0;
	c->width = w; c->height = h; c->pix_fmt = AV_PIX_FMT_YUV420P;
	c->bit_rate = bitrate; c->time_base = (AVRational) {1, fps > 0 ? fps : 10};
	c->max_b_frames = 0; c->thread_count = 1;
	c->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;    /* SPS/PPS once, in extradata, not in frames */
	av_opt_set(c->priv_data, "preset", "veryfast", 0);
	av_opt_set(c->priv_data, "tune", "zerolatency", 0);
	av_opt_set(c->priv_data, "profile", "baseline", 0);
	av_opt_set(c->priv_data, "forced-idr", "1", 0);
	if (!ctx_open(x, e, NULL, 0)) return 0;
	x->f->format = c->pix_fmt; x->f->width = w; x->f->height = h;
	if (av_frame_get_buffer(x->f, 0) < 0) { ctx_close(x); return 0; }
	uint8_t hdr[512]; int n = 0, i = 0, len, s;
	while ((s = nal_next(c->extradata, c->extradata_size, &i, &len)) >= 0)
		if (((c->extradata[s] & 0x1f) == 7 || (c->extradata[s] & 0x1f) == 8) && n + 4 + len <= (int) sizeof hdr) {
			hdr[n] = hdr[n + 1] = hdr[n + 2] = 0; hdr[n + 3] = 1;
			memcpy(hdr + n + 4, c->extradata + s, len); n += 4 + len;
		}
	if (n > (*e)->GetArrayLength(e, out)) n = 0;
	(*e)->SetByteArrayRegion(e, out, 0, n, (jbyte *) hdr);
	return n;
}

/* scaler from the source NV21 size to the encoder's size; 1 on success */
static jint h264_scaler(jint sw, jint sh)
{
	Ctx *x = &h264enc;
	if (!x->c) return 0;
	sws_freeContext(x->s);
	x->s = sws_getContext(sw, sh, AV_PIX_FMT_NV21, x->c->width, x->c->height, AV_PIX_FMT_YUV420P,
			SWS_BILINEAR, NULL, NULL, NULL);
	x->w = sw; x->h = sh;
	return x->s != NULL;
}

/* Encodes one NV21 frame (an IDR when iframe). Writes the frame's slice NAL unit to out: an IDR
 * behind a 3-byte start code, so its NAL header is at index 3, other slices behind a 4-byte
 * one, header at index 4. Returns the length, or 0 when no slice came out. */
static jint h264_encode(JNIEnv *e, jbyteArray yuv, jboolean iframe, jbyteArray out, jint size)
{
	Ctx *x = &h264enc;
	if (!x->c || !x->s || (*e)->GetArrayLength(e, yuv) < x->w * x->h * 3 / 2 || av_frame_make_writable(x->f) < 0) return 0;
	jbyte *in = (*e)->GetByteArrayElements(e, yuv, NULL);
	const uint8_t *src[4] = {(uint8_t *) in, (uint8_t *) in + x->w * x->h}; int ls[4] = {x->w, x->w};
	sws_scale(x->s, src, ls, 0, x->h, x->f->data, x->f->linesize);
	(*e)->ReleaseByteArrayElements(e, yuv, in, JNI_ABORT);
	x->f->pts = x->pts++;
	x->f->pict_type = iframe ? AV_PICTURE_TYPE_I : AV_PICTURE_TYPE_NONE;
	if (avcodec_send_frame(x->c, x->f) < 0 || avcodec_receive_packet(x->c, x->p) < 0) return 0;
	int i = 0, len, s, n = 0;
	while ((s = nal_next(x->p->data, x->p->size, &i, &len)) >= 0) {
		int t = x->p->data[s] & 0x1f, sc = t == 5 ? 3 : 4;
		if ((t == 1 || t == 5) && sc + len <= size && sc + len <= (*e)->GetArrayLength(e, out)) {
			static const jbyte code[4] = {0, 0, 0, 1};
			(*e)->SetByteArrayRegion(e, out, 0, sc, code + 4 - sc);
			(*e)->SetByteArrayRegion(e, out, sc, len, (jbyte *) x->p->data + s);
			n = sc + len;
			break;
		}
	}
	av_packet_unref(x->p);
	return n;
}

FN(jint, H264Encoder, naInitH264Encoder)(JNIEnv *e, jclass c, jint w, jint h, jint br, jint fps, jint codec, jbyteArray out) { return h264_init(e, w, h, br, fps, out); }
FN(jint, H264Encoder, naInitEncoder)(JNIEnv *e, jclass c, jint w, jint h, jint br, jint fps, jint codec, jbyteArray out) { return h264_init(e, w, h, br, fps, out); }
FN(jint, H264Encoder, naInitScaler)(JNIEnv *e, jclass c, jint sw, jint sh) { return h264_scaler(sw, sh); }
FN(jint, H264Encoder, naH264EncodeFrame)(JNIEnv *e, jclass c, jbyteArray yuv, jboolean i, jbyteArray out, jint n) { return h264_encode(e, yuv, i, out, n); }
FN(jint, H264Encoder, naEncodeFrame)(JNIEnv *e, jclass c, jbyteArray yuv, jboolean i, jbyteArray out, jint n) { return h264_encode(e, yuv, i, out, n); }
FN(void, H264Encoder, naCloseEncoder)(JNIEnv *e, jclass c) { ctx_close(&h264enc); }

/* ---- audio ---- */

/* a decoded frame as interleaved 16-bit samples into out[off..max); returns their number */
static int put_s16(JNIEnv *e, AVFrame *f, jshortArray out, int off)
{
	int ch = f->ch_layout.nb_channels, n = f->nb_samples * ch, max = (*e)->GetArrayLength(e, out) - off;
	if (n > max) n = max - max % ch;
	if (n <= 0) return 0;
	short *o = malloc(n * sizeof *o);
	for (int i = 0; o && i < n; i++) {
		int s = i / ch, k = i % ch;
		float v;
		switch (f->format) {
		case AV_SAMPLE_FMT_S16: o[i] = ((short *) f->data[0])[i]; continue;
		case AV_SAMPLE_FMT_S16P: o[i] = ((short *) f->data[k])[s]; continue;
		case AV_SAMPLE_FMT_FLT: v = ((float *) f->data[0])[i]; break;
		case AV_SAMPLE_FMT_FLTP: v = ((float *) f->data[k])[s]; break;
		default: v = 0;
		}
		o[i] = v >= 1 ? 32767 : v <= -1 ? -32768 : (short) (v * 32767);
	}
	if (o) (*e)->SetShortArrayRegion(e, out, off, n, o);
	free(o);
	av_frame_unref(f);
	return o ? n : 0;
}

/* AMR-NB encoder at 12.2 kbit/s, 8 kHz mono; 1 when opened, 0 otherwise */
static jint amr_init(Ctx *x)
{
	AVCodecContext *c = ctx_alloc(x, avcodec_find_encoder(AV_CODEC_ID_AMR_NB));
	if (!c) return 0;
	c->sample_rate = 8000; c->sample_fmt = AV_SAMPLE_FMT_S16; c->bit_rate = 12200;
	c->ch_layout = (AVChannelLayout) AV_CHANNEL_LAYOUT_MONO;
	if (!ctx_open(x, NULL, NULL, 0)) return 0;
	x->f->format = c->sample_fmt; x->f->nb_samples = c->frame_size; x->f->sample_rate = 8000;
	av_channel_layout_copy(&x->f->ch_layout, &c->ch_layout);
	if (av_frame_get_buffer(x->f, 0) >= 0) return 1;
	ctx_close(x);
	return 0;
}

/* one frame of 160 samples to a ToC byte plus the frame (32 bytes at 12.2 kbit/s); its length */
static jint amr_encode(Ctx *x, JNIEnv *e, jshortArray pcm, jbyteArray out)
{
	if (!x->c || (*e)->GetArrayLength(e, pcm) < x->f->nb_samples || av_frame_make_writable(x->f) < 0) return 0;
	(*e)->GetShortArrayRegion(e, pcm, 0, x->f->nb_samples, (jshort *) x->f->data[0]);
	x->f->pts = x->pts; x->pts += x->f->nb_samples;
	if (avcodec_send_frame(x->c, x->f) < 0 || avcodec_receive_packet(x->c, x->p) < 0) return 0;
	int n = x->p->size <= (*e)->GetArrayLength(e, out) ? x->p->size : 0;
	(*e)->SetByteArrayRegion(e, out, 0, n, (jbyte *) x->p->data);
	av_packet_unref(x->p);
	return n;
}

FN(jint, AMREncoder, naInitAmrEncoder)(JNIEnv *e, jclass c) { return amr_init(&amrenc); }
FN(jint, AMREncoder, naEncodeAmrFrame)(JNIEnv *e, jclass c, jshortArray pcm, jbyteArray out) { return amr_encode(&amrenc, e, pcm, out); }
FN(void, AMREncoder, naCloseAmrEncoder)(JNIEnv *e, jclass c) { ctx_close(&amrenc); }
FN(jint, AMREncoder2, naInitAmrEncoder)(JNIEnv *e, jclass c) { return amr_init(&amrenc2); }
FN(jint, AMREncoder2, naEncodeAmrFrame)(JNIEnv *e, jclass c, jshortArray pcm, jbyteArray out) { return amr_encode(&amrenc2, e, pcm, out); }
FN(void, AMREncoder2, naCloseAmrEncoder)(JNIEnv *e, jclass c) { ctx_close(&amrenc2); }

FN(jint, AMRDecoder, naInitAmrDecoder)(JNIEnv *e, jclass c)
{
	if (!ctx_alloc(&amrdec, avcodec_find_decoder(AV_CODEC_ID_AMR_NB))) return 0;
	amrdec.c->sample_rate = 8000;
	amrdec.c->ch_layout = (AVChannelLayout) AV_CHANNEL_LAYOUT_MONO;
	return ctx_open(&amrdec, e, NULL, 0);
}

/* decodes the frame at in[idx] (ToC byte, then its data) to out[oidx...]; returns the samples */
FN(jint, AMRDecoder, naDecodeAmrFrame)(JNIEnv *e, jclass c, jbyteArray in, jint idx, jshortArray out, jint oidx)
{
	jbyte toc;
	if (idx < 0 || idx >= (*e)->GetArrayLength(e, in)) return 0;
	(*e)->GetByteArrayRegion(e, in, idx, 1, &toc);
	int n = 1 + amr_size[(toc >> 3) & 15];
	if (idx + n > (*e)->GetArrayLength(e, in) || !decode(&amrdec, e, in, idx, n)) return 0;
	return put_s16(e, amrdec.f, out, oidx);
}

FN(void, AMRDecoder, naCloseAmrDecoder)(JNIEnv *e, jclass c) { ctx_close(&amrdec); }

/* AAC decoder set up from the AudioSpecificConfig; 1 when opened */
FN(jint, AACDecoder, naInitAacDecoder)(JNIEnv *e, jclass c, jbyteArray cfg, jint n)
{
	return ctx_alloc(&aacdec, avcodec_find_decoder(AV_CODEC_ID_AAC)) ? ctx_open(&aacdec, e, cfg, n) : 0;
}

/* one access unit to interleaved 16-bit samples from out[0] (the caller passes 0 as the size;
 * the array's length bounds it); returns the number of samples */
FN(jint, AACDecoder, naDecodeAacFrame)(JNIEnv *e, jclass c, jbyteArray in, jint n, jshortArray out, jint outSize)
{
	return decode(&aacdec, e, in, 0, n) ? put_s16(e, aacdec.f, out, 0) : 0;
}

FN(void, AACDecoder, naCloseAacDecoder)(JNIEnv *e, jclass c) { ctx_close(&aacdec); }
