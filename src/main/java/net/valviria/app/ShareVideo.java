/*
 * Builds the shared video off the caller's thread on ShareAudio.EXEC. Each item's audio is decoded
 * to 16-bit PCM, converted to 44.1 kHz stereo and pushed into one AAC encoder; its count of fed
 * frames doubles as the output clock, so reading that clock before a clip's first item gives the
 * clip's start time. Those starts lay out a timeline of still frames, one per half second, each
 * carrying its clip's image converted once to I420 planes and fed to an AVC encoder. Both encoders
 * keep compressed samples in memory and learn their output format only while draining, so both
 * must finish before mux interleaves the two lists by timestamp into an mp4.
 */
package net.valviria.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Encode a pack into a video: every clip's items are fetched, decoded to PCM and re-encoded into
 * one AAC track, while the clip's card image is encoded as still AVC frames for as long as its
 * audio plays. Both tracks are muxed into an mp4 that is shared like any other file. Any failure
 * aborts the share and is reported as an error.
 */
final class ShareVideo {
    /**
     * Log tag used for the failure warning in start.
     */
    private static final String TAG = "DQShare";
    // Frame size and output audio format; a still frame is emitted every STEP_US.
    private static final int WIDTH = 720, HEIGHT = 1280, CHANNELS = 2, SAMPLE_RATE = 44100;
    /**
     * 500 ms between still frames, i.e. two frames per second, which matches the KEY_FRAME_RATE
     * given to the video encoder.
     */
    private static final long STEP_US = 500_000;
    /**
     * Timeout, 10 ms, for every blocking dequeue on the codecs; loops retry rather than wait
     * longer.
     */
    private static final long WAIT_US = 10_000;

    /**
     * Only static members; never instantiated.
     */
    private ShareVideo() {}

    /** Kick off a background share; reports {ok, error} through NativeEvents. */
    static void start(MainActivity activity, String json) {
        Context app = activity.getApplicationContext();
        // Everything below runs on the shared executor; start itself returns at once and the
        // result arrives later as an event.
        ShareAudio.EXEC.execute(() -> {
            String error = null;
            Audio audio = null;
            Video video = null;
            File dir = ShareProvider.shareDir(app);
            File parts = new File(dir, "parts");
            try {
                JSONObject pack = new JSONObject(json);
                // A failure to create the parts folder is raised as an IOException, so it is
                // reported as "offline" like a download failure.
                if (!parts.isDirectory() && !parts.mkdirs()) throw new IOException("no share dir");
                ShareAudio.tidy(dir);
                JSONArray clips = pack.getJSONArray("clips");
                int items = 0;
                audio = new Audio();
                // starts[c] will hold the audio timestamp in microseconds at which clip c begins
                // in the output.
                long[] starts = new long[clips.length()];
                for (int i = 0; i < clips.length(); i++) {
                    // Read before the clip's items are fed, so it is the end of all previous
                    // clips' audio; a clip with no items gets the same start as the next one.
                    starts[i] = audio.us();
                    JSONArray its = clips.getJSONObject(i).getJSONArray("items");
                    // items counts across all clips, so downloaded parts are named 0.mp3, 1.mp3,
                    // ... with no collisions between clips.
                    for (int j = 0; j < its.length(); j++, items++) {
                        File mp3 = ShareAudio.source(app, its.getJSONObject(j), new File(parts, items + ".mp3"));
                        decode(mp3, audio);
                    }
                }
                // finish flushes the encoder and releases it; the clock read next is unchanged by
                // it because only feed advances the frame count.
                List<Sample> aac = audio.finish();
                long total = audio.us();
                video = new Video();
                // Frame timeline: each clip's image is shown from the start of its audio until
                // the next clip's audio starts.
                TreeMap<Long, Integer> frames = new TreeMap<>();
                for (int c = 0; c < clips.length(); c++) {
                    // A clip's images run until the next clip's start, or until the end of all
                    // audio for the last clip.
                    long end = c + 1 < clips.length() ? starts[c + 1] : total;
                    // One frame every STEP_US while the clip's audio plays.
                    for (long t = starts[c]; t < end - 100_000; t += STEP_US) frames.put(t, c);
                }
                // Adds a closing frame just before the end so the video track lasts as long as the
                // audio. Continuing the example with total 2,000,000, clip 1 gets 1,200,000 and
                // 1,700,000, the gap of 300,000 exceeds 100,000, so a last frame goes at
                // 1,999,999. With no frames at all this puts one at max(0, total-1).
                if (frames.isEmpty() || total - frames.lastKey() > 100_000) {
                    frames.put(Math.max(0, total - 1), clips.length() - 1);
                }
                // Index of the clip whose image is in yuv; -1 forces a conversion for the first
                // frame.
                int last = -1;
                byte[][] yuv = null;
                for (Map.Entry<Long, Integer> f : frames.entrySet()) {
                    // Frames are visited in time order, so each clip's image is decoded and
                    // converted only once, when the timeline moves to it.
                    if (f.getValue() != last) {
                        last = f.getValue();
                        yuv = yuv(clips.getJSONObject(last).getString("image"));
                    }
                    video.frame(yuv, f.getKey());
                }
                List<Sample> vid = video.finish();
                String name = ShareAudio.safeName(Util.str(pack, "name"), ".mp4");
                mux(new File(dir, name), video.format, vid, audio.format, aac);
                ShareAudio.share(activity, name, "video/mp4", Util.str(pack, "text"));
            } catch (Throwable t) {
                // IOException maps to "offline", every other Throwable, including bad JSON or
                // codec errors, to "failed".
                error = t instanceof IOException ? "offline" : "failed";
                Log.w(TAG, "share video failed", t);
            } finally {
                // release is idempotent, so encoders already released by finish are not touched
                // twice, while ones abandoned mid-way are freed here.
                if (audio != null) audio.release();
                if (video != null) video.release();
                File[] temps = parts.listFiles();
                if (temps != null) for (File f : temps) { // parts are throwaway
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
            NativeEvents.emit(Util.obj("type", "shareVideo", "ok", error == null, "error", error));
        });
    }

    /**
     * Decodes the first audio track of the file and feeds all of its PCM, converted to the
     * encoder's layout, into audio; returns only after the decoder signals end of stream.
     */
    private static void decode(File file, Audio audio) throws IOException {
        MediaExtractor ex = new MediaExtractor();
        MediaCodec dec = null;
        try {
            ex.setDataSource(file.getPath());
            MediaFormat format = null;
            // Only the first track whose MIME type starts with audio/ is used; a file without one
            // fails below.
            for (int i = 0; i < ex.getTrackCount(); i++) {
                MediaFormat f = ex.getTrackFormat(i);
                String mime = f.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) {
                    ex.selectTrack(i);
                    format = ex.getTrackFormat(i);
                    break;
                }
            }
            if (format == null) throw new IllegalStateException("no sound in " + file.getName());
            // Container values are only a first guess; the decoder's output format may replace
            // them before any PCM arrives.
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int chans = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            dec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            dec.configure(format, null, null, 0);
            dec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean eos = false;
            for (; ; ) {
                if (!eos) {
                    // Input and output are serviced in the same loop so the decoder never stalls
                    // with full output while input is still pending.
                    int i = dec.dequeueInputBuffer(WAIT_US);
                    if (i >= 0) {
                        int n = ex.readSampleData(dec.getInputBuffer(i), 0);
                        // A negative read means the extractor has no more samples; an empty buffer
                        // flagged END_OF_STREAM tells the decoder to flush.
                        if (n < 0) {
                            dec.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            eos = true;
                        } else {
                            dec.queueInputBuffer(i, 0, n, ex.getSampleTime(), 0);
                            ex.advance();
                        }
                    }
                }
                int o = dec.dequeueOutputBuffer(info, WAIT_US);
                // The output rate and channel count can differ from the container's; later buffers
                // are interpreted with these values.
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat f = dec.getOutputFormat();
                    rate = f.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    chans = f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (o >= 0) {
                    if (info.size > 0) {
                        ByteBuffer buf = dec.getOutputBuffer(o);
                        buf.position(info.offset);
                        buf.limit(info.offset + info.size);
                        // Output is treated as 16-bit little-endian samples, two bytes each,
                        // interleaved by channel.
                        short[] pcm = new short[info.size / 2];
                        buf.slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(pcm);
                        audio.feed(stereo(pcm, chans, rate));
                    }
                    dec.releaseOutputBuffer(o, false);
                    // The end-of-stream flag can arrive on an empty buffer, so it is checked after
                    // the buffer is released regardless of its size.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                }
            }
        } finally {
            if (dec != null) {
                try {
                    // stop can throw if the codec failed earlier; it is ignored so release still
                    // runs.
                    dec.stop();
                } catch (Throwable ignored) {
                }
                dec.release();
            }
            ex.release();
        }
    }

    /** Interleaved stereo at the encoder's rate; mono is doubled, the rate is linearly resampled. */
    private static short[] stereo(short[] pcm, int chans, int rate) {
        // Frame count per channel; max(1, chans) avoids division by zero.
        int frames = pcm.length / Math.max(1, chans);
        // Already 44.1 kHz stereo: the input array is returned unchanged.
        if (chans == CHANNELS && rate == SAMPLE_RATE) return pcm;
        // Example: 1,152 mono frames at 48,000 Hz give 1,152 * 44,100 / 48,000 = 1,058 output
        // frames.
        int out = (int) ((long) frames * SAMPLE_RATE / rate);
        short[] frame = new short[out * CHANNELS];
        for (int i = 0; i < out; i++) {
            double at = i * (double) rate / SAMPLE_RATE;
            // a and b are the neighbouring input frames around position at, both clamped to the
            // last frame so the final outputs never read past the end.
            int a = Math.min(frames - 1, (int) at), b = Math.min(frames - 1, a + 1);
            double f = at - a;
            for (int c = 0; c < CHANNELS; c++) {
                // Mono repeats its single channel on both sides; inputs with more than two
                // channels keep only their first two.
                int ch = Math.min(c, chans - 1);
                long s = Math.round(pcm[a * chans + ch] * (1 - f) + pcm[b * chans + ch] * f);
                frame[i * CHANNELS + c] = (short) s;
            }
        }
        return frame;
    }

    /**
     * Copies a tightly packed plane into a codec image plane, honouring its row stride and pixel
     * stride.
     */
    private static void put(Image.Plane plane, byte[] data, int width, int rows) {
        ByteBuffer buf = plane.getBuffer();
        int stride = plane.getRowStride(), pixel = plane.getPixelStride();
        for (int r = 0; r < rows; r++) {
            // With pixel stride 1 a whole row is copied in one bulk put at the row's offset.
            if (pixel == 1) {
                buf.position(r * stride);
                buf.put(data, r * width, width);
            } else {
                // Otherwise chroma bytes are spaced apart, so each byte is written with an
                // absolute put at row*stride + column*pixelStride.
                for (int c = 0; c < width; c++) buf.put(r * stride + c * pixel, data[r * width + c]);
            }
        }
    }

    /** Decode the card image (a data url), scale it onto the frame and split into I420 planes. */
    private static byte[][] yuv(String dataUrl) {
        int comma = dataUrl.indexOf(',');
        // Everything up to the first comma is the data-url header; without a comma the whole
        // string is decoded as base64.
        byte[] bytes = Base64.decode(comma >= 0 ? dataUrl.substring(comma + 1) : dataUrl, Base64.DEFAULT);
        Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (src == null) throw new IllegalArgumentException("bad card image");
        // The image is stretched to exactly 720x1280, whatever its aspect ratio.
        Bitmap rgb = Bitmap.createScaledBitmap(src, WIDTH, HEIGHT, true);
        int[] px = new int[WIDTH * HEIGHT];
        rgb.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT);
        // createScaledBitmap may return the same bitmap when no scaling is needed, so it is
        // recycled only when it differs from src.
        if (rgb != src) rgb.recycle();
        src.recycle();
        byte[] y = new byte[WIDTH * HEIGHT], u = new byte[WIDTH / 2 * (HEIGHT / 2)],
                v = new byte[u.length];
        for (int i = 0; i < WIDTH * HEIGHT; i++) {
            int p = px[i], r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            // BT.601 limited-range luma in integer arithmetic: black maps to 16, white to 235.
            y[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        // Chroma is subsampled 2x2: each U and V sample averages the four pixels of one block,
        // giving a 360x640 plane.
        for (int r = 0; r < HEIGHT / 2; r++) {
            for (int c = 0; c < WIDTH / 2; c++) {
                int rs = 0, gs = 0, bs = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = px[(r * 2 + dy) * WIDTH + c * 2 + dx];
                        rs += p >> 16 & 255;
                        gs += p >> 8 & 255;
                        bs += p & 255;
                    }
                }
                rs /= 4;
                gs /= 4;
                bs /= 4;
                // BT.601 limited-range chroma, centred on 128.
                u[r * (WIDTH / 2) + c] = (byte) (((-38 * rs - 74 * gs + 112 * bs + 128) >> 8) + 128);
                v[r * (WIDTH / 2) + c] = (byte) (((112 * rs - 94 * gs - 18 * bs + 128) >> 8) + 128);
            }
        }
        return new byte[][]{y, u, v};
    }

    private static void mux(File out, MediaFormat vf, List<Sample> video, MediaFormat af,
                            List<Sample> audio) throws IOException {
        // A null format means the encoder never reported one, so no track can be added.
        if (vf == null || af == null || video.isEmpty()) throw new IllegalStateException("nothing encoded");
        MediaMuxer mux = new MediaMuxer(out.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        try {
            // Both tracks must be added before start; the codec-config data travels inside these
            // formats, which is why drain drops config buffers.
            int vt = mux.addTrack(vf), at = mux.addTrack(af);
            mux.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int vi = 0, ai = 0;
            while (vi < video.size() || ai < audio.size()) {
                // Merges the two time-ordered lists: video is taken while its timestamp is at or
                // before the next audio one, and either list is drained once the other runs out.
                // Example: video at 0 and 500,000 with audio at 0, 23,000, ... writes video 0
                // first, then audio up to 500,000.
                boolean takeVideo = ai >= audio.size()
                        || (vi < video.size() && video.get(vi).us <= audio.get(ai).us);
                Sample s = takeVideo ? video.get(vi++) : audio.get(ai++);
                info.set(0, s.data.length, s.us, s.flags);
                mux.writeSampleData(takeVideo ? vt : at, ByteBuffer.wrap(s.data), info);
            }
            mux.stop();
        } finally {
            mux.release();
        }
    }

    /** An interleaved-stereo PCM sink that yields AAC frames once finished. */
    private static final class Audio {
        /**
         * Fed PCM is copied into codec input buffers; compressed frames gather in out.
         */
        final MediaCodec enc;
        final List<Sample> out = new ArrayList<>();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaFormat format;
        /**
         * Stereo frames fed so far; the source of every timestamp and of clip start times.
         */
        long frames;
        private boolean released;

        Audio() throws IOException {
            MediaFormat f = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            f.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            f.setInteger(MediaFormat.KEY_BIT_RATE, 128_000);
            // Caps the size of each input buffer, so a long PCM array is split over several queued
            // buffers.
            f.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024);
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
        }

        long us() {
            // Example: 66,150 frames at 44,100 Hz give 1,500,000 us.
            return frames * 1_000_000 / SAMPLE_RATE;
        }

        void feed(short[] pcm) {
            int at = 0;
            while (at < pcm.length) {
                int i = enc.dequeueInputBuffer(WAIT_US);
                // No input buffer free: pending output is drained so the encoder can free one,
                // then the loop retries.
                if (i < 0) {
                    drain(false);
                    continue;
                }
                ByteBuffer buf = enc.getInputBuffer(i);
                buf.clear();
                // Takes as many shorts as fit, rounded down to an even count so a buffer always
                // holds whole stereo frames; e.g. 5,001 remaining shorts and room for 8,192 gives
                // 5,000.
                int n = Math.min((pcm.length - at), buf.remaining() / 2) & ~1;
                buf.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, at, n);
                // Timestamped with the clock before this chunk, then the clock advances by the
                // frames it holds.
                enc.queueInputBuffer(i, 0, n * 2, us(), 0);
                frames += n / CHANNELS;
                at += n;
                drain(false);
            }
        }

        List<Sample> finish() {
            for (; ; ) {
                int i = enc.dequeueInputBuffer(WAIT_US);
                if (i >= 0) {
                    // End of stream is sent as an empty buffer stamped with the final clock.
                    enc.queueInputBuffer(i, 0, 0, us(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }
                drain(false);
            }
            // Waits until the end-of-stream buffer comes out, so every frame is in out before it
            // is returned.
            drain(true);
            enc.stop();
            release();
            return out;
        }

        void release() {
            if (!released) {
                released = true;
                try {
                    enc.release();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * With wait false a single empty poll returns; with wait true it keeps polling until the
         * end-of-stream buffer appears.
         */
        void drain(boolean wait) {
            for (; ; ) {
                int o = enc.dequeueOutputBuffer(info, wait ? WAIT_US : 0);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = enc.getOutputFormat();
                } else if (o >= 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // Codec-config buffers are skipped because the muxer takes that data from the
                    // track format.
                    if (!config && info.size > 0) out.add(new Sample(enc.getOutputBuffer(o), info));
                    enc.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (!wait) {
                    return;
                }
            }
        }
    }

    /** Encodes still YUV frames into an AVC track. */
    private static final class Video {
        final MediaCodec enc;
        final List<Sample> out = new ArrayList<>();
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        MediaFormat format;
        private boolean released;

        Video() throws IOException {
            MediaFormat f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, WIDTH, HEIGHT);
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            f.setInteger(MediaFormat.KEY_BIT_RATE, 600_000);
            f.setInteger(MediaFormat.KEY_FRAME_RATE, 2);
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4);
            enc = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            enc.configure(f, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            enc.start();
        }

        /**
         * Blocks until an input buffer is free, draining output meanwhile, then queues one full
         * frame and drains without waiting.
         */
        void frame(byte[][] yuv, long us) {
            for (; ; ) {
                int i = enc.dequeueInputBuffer(WAIT_US);
                if (i < 0) {
                    drain(false);
                    continue;
                }
                // With the flexible YUV420 color format the input image has three planes, Y then U
                // then V, each with its own strides.
                Image.Plane[] planes = enc.getInputImage(i).getPlanes();
                put(planes[0], yuv[0], WIDTH, HEIGHT);
                put(planes[1], yuv[1], WIDTH / 2, HEIGHT / 2);
                put(planes[2], yuv[2], WIDTH / 2, HEIGHT / 2);
                // One I420 frame is 720*1280*3/2 = 1,382,400 bytes.
                enc.queueInputBuffer(i, 0, WIDTH * HEIGHT * 3 / 2, us, 0);
                drain(false);
                return;
            }
        }

        List<Sample> finish() {
            for (; ; ) {
                int i = enc.dequeueInputBuffer(WAIT_US);
                if (i >= 0) {
                    enc.queueInputBuffer(i, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                }
                drain(false);
            }
            // Waits for the end-of-stream buffer so every encoded frame is collected first.
            drain(true);
            enc.stop();
            release();
            return out;
        }

        void release() {
            if (!released) {
                released = true;
                try {
                    enc.release();
                } catch (Throwable ignored) {
                }
            }
        }

        /**
         * Same drain logic as Audio.drain, applied to the video encoder.
         */
        void drain(boolean wait) {
            for (; ; ) {
                int o = enc.dequeueOutputBuffer(info, wait ? WAIT_US : 0);
                if (o == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    format = enc.getOutputFormat();
                } else if (o >= 0) {
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!config && info.size > 0) out.add(new Sample(enc.getOutputBuffer(o), info));
                    enc.releaseOutputBuffer(o, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
                } else if (!wait) {
                    return;
                }
            }
        }
    }

    /**
     * A compressed frame copied out of a codec buffer, so the buffer can be released before
     * muxing.
     */
    private static final class Sample {
        final byte[] data;
        final long us;
        final int flags;

        Sample(ByteBuffer buf, MediaCodec.BufferInfo info) {
            data = new byte[info.size];
            buf.position(info.offset);
            buf.get(data);
            us = info.presentationTimeUs;
            // Only the key-frame bit is kept; other flags such as end of stream are not passed to
            // the muxer.
            flags = info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME;
        }
    }
}
