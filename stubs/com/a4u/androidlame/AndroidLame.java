// Stand-in for the maker's MP3 encoder wrapper, not available; hands the encoding to
// de.sciss:jump3r and writes the ID3v2.3 tag in front of the first encoded bytes itself.
package com.a4u.androidlame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.sound.sampled.AudioFormat;

import de.sciss.jump3r.lowlevel.LameEncoder;

public class AndroidLame {

    private final LameEncoder encoder;
    private final int channels;
    private final float gain;
    private byte[] pendingTag;
    private byte[] pcm = new byte[0];

    AndroidLame(LameBuilder builder) {
        channels = builder.outChannels == 1 || builder.mode == LameBuilder.Mode.MONO ? 1 : 2;
        gain = builder.scale;
        int chMode;
        switch (builder.mode) {
            case MONO: chMode = LameEncoder.CHANNEL_MODE_MONO; break;
            case STEREO: chMode = LameEncoder.CHANNEL_MODE_STEREO; break;
            case JOINT_STEREO: chMode = LameEncoder.CHANNEL_MODE_JOINT_STEREO; break;
            default: chMode = LameEncoder.CHANNEL_MODE_AUTO; break;
        }
        if (channels == 1) {
            chMode = LameEncoder.CHANNEL_MODE_MONO;
        }
        // 16-bit signed little-endian PCM, matching what b() builds from the shorts.
        AudioFormat source = new AudioFormat(builder.inSampleRate, 16, channels, true, false);
        encoder = new LameEncoder(source, builder.bitRate, chMode, LameEncoder.QUALITY_MIDDLE, false);
        if (builder.outSampleRate > 0 && builder.outSampleRate != builder.inSampleRate) {
            encoder.setFormat(source,
                    new AudioFormat(builder.outSampleRate, 16, channels, true, false));
        }
        pendingTag = id3v2Tag(builder.title, builder.artist, builder.album, builder.comment,
                builder.year);
    }

    /**
     * Encodes {@code samples} samples per channel and returns the number of bytes written to
     * {@code mp3buf}. The first call also puts the ID3 tag (if any) in front.
     */
    public int encode(short[] left, short[] right, int samples, byte[] mp3buf) {
        if (samples <= 0) {
            return prependTag(mp3buf, 0);
        }
        int bytes = samples * channels * 2;
        if (pcm.length < bytes) {
            pcm = new byte[bytes];
        }
        int p = 0;
        for (int n = 0; n < samples; n++) {
            p = put(pcm, p, left[n]);
            if (channels == 2) {
                p = put(pcm, p, right[n]);
            }
        }
        int encoded = encoder.encodeBuffer(pcm, 0, bytes, mp3buf);
        return prependTag(mp3buf, encoded);
    }

    /** Flushes the encoder into {@code mp3buf} and returns the number of bytes written. */
    public int flush(byte[] mp3buf) {
        int encoded = encoder.encodeFinish(mp3buf);
        return prependTag(mp3buf, Math.max(encoded, 0));
    }

    /** Releases the encoder. */
    public void close() {
        encoder.close();
    }

    private int put(byte[] out, int p, short sample) {
        int v = sample;
        if (gain != 1.0f) {
            v = Math.round(sample * gain);
            if (v > Short.MAX_VALUE) {
                v = Short.MAX_VALUE;
            } else if (v < Short.MIN_VALUE) {
                v = Short.MIN_VALUE;
            }
        }
        out[p] = (byte) v;
        out[p + 1] = (byte) (v >> 8);
        return p + 2;
    }

    private int prependTag(byte[] mp3buf, int length) {
        byte[] tag = pendingTag;
        if (tag == null) {
            return length;
        }
        if (tag.length + length > mp3buf.length) {
            throw new ArrayIndexOutOfBoundsException("mp3buf too small for the ID3 tag");
        }
        pendingTag = null;
        System.arraycopy(mp3buf, 0, mp3buf, tag.length, length);
        System.arraycopy(tag, 0, mp3buf, 0, tag.length);
        return tag.length + length;
    }

    // ID3v2.3 tag with the non-empty text values; null when there is nothing to write.
    private static byte[] id3v2Tag(String title, String artist, String album, String comment,
            String year) {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        textFrame(frames, "TIT2", title);
        textFrame(frames, "TPE1", artist);
        textFrame(frames, "TALB", album);
        if (comment != null && !comment.isEmpty()) {
            boolean latin = isLatin1(comment);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(latin ? 0 : 1);
            body.write('e');
            body.write('n');
            body.write('g');
            // empty content description, then the text
            if (latin) {
                body.write(0);
            } else {
                body.write(0xFF);
                body.write(0xFE);
                body.write(0);
                body.write(0);
            }
            byte[] text = encode(comment, latin);
            body.write(text, 0, text.length);
            frame(frames, "COMM", body.toByteArray());
        }
        textFrame(frames, "TYER", year);
        if (frames.size() == 0) {
            return null;
        }
        int size = frames.size();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write('I');
        tag.write('D');
        tag.write('3');
        tag.write(3);
        tag.write(0);
        tag.write(0);
        // synchsafe size of everything after the 10-byte header
        tag.write((size >> 21) & 0x7F);
        tag.write((size >> 14) & 0x7F);
        tag.write((size >> 7) & 0x7F);
        tag.write(size & 0x7F);
        byte[] f = frames.toByteArray();
        tag.write(f, 0, f.length);
        return tag.toByteArray();
    }

    private static void textFrame(ByteArrayOutputStream out, String id, String value) {
        if (value == null || value.isEmpty()) {
            return;
        }
        boolean latin = isLatin1(value);
        byte[] text = encode(value, latin);
        byte[] body = new byte[text.length + 1];
        body[0] = (byte) (latin ? 0 : 1);
        System.arraycopy(text, 0, body, 1, text.length);
        frame(out, id, body);
    }

    private static void frame(ByteArrayOutputStream out, String id, byte[] body) {
        byte[] name = id.getBytes(StandardCharsets.US_ASCII);
        out.write(name, 0, 4);
        int n = body.length;
        out.write(n >>> 24);
        out.write(n >>> 16);
        out.write(n >>> 8);
        out.write(n);
        out.write(0);
        out.write(0);
        out.write(body, 0, n);
    }

    private static byte[] encode(String s, boolean latin) {
        if (latin) {
            return s.getBytes(StandardCharsets.ISO_8859_1);
        }
        byte[] utf16 = s.getBytes(StandardCharsets.UTF_16LE);
        byte[] withBom = new byte[utf16.length + 2];
        withBom[0] = (byte) 0xFF;
        withBom[1] = (byte) 0xFE;
        System.arraycopy(utf16, 0, withBom, 2, utf16.length);
        return withBom;
    }

    private static boolean isLatin1(String s) {
        for (int n = 0; n < s.length(); n++) {
            if (s.charAt(n) > 0xFF) {
                return false;
            }
        }
        return true;
    }
}
