package com.a4u.recorder.model;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

/**
 * Reads the frame layout of the app's two recording formats, MP3 (MPEG audio Layer III) and WAV
 * (16-bit or 8-bit PCM, mono or stereo). The audio itself is not decoded: an MP3 clip is a list of
 * frames and a WAV clip is its PCM cut into frames of WAV_SAMPLES_PER_FRAME samples.
 */
public final class AudioDecoder {

    private static final int WAV_SAMPLES_PER_FRAME = 1024;

    // Progress is reported each time the fraction moves on by this much, and once at the end.
    private static final double PROGRESS_STEP = 0.01;

    // Layer III bit rates in kbit/s by bitrate index. Index 0 (free format) and 15 are invalid.
    private static final int[] BITRATES_MPEG1 = {
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0
    };
    private static final int[] BITRATES_MPEG2 = {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0
    };

    // Sample rates by sample rate index, for MPEG-1. MPEG-2 halves them and MPEG-2.5 quarters them.
    private static final int[] SAMPLE_RATES_MPEG1 = {44100, 48000, 32000};

    private static final int VERSION_MPEG25 = 0;
    private static final int VERSION_MPEG2 = 2;
    private static final int VERSION_MPEG1 = 3;

    private AudioDecoder() {
    }

    /**
     * Returns the clip of an ".mp3" or ".wav" file (by extension, ignoring case), or null when the
     * extension is neither, or the file holds no frame or its header is not understood. When the
     * listener returns false, reading stops and the clip holds the frames read so far, as the
     * trim's cancel expects. The listener may be null.
     */
    public static AudioClip decode(String path, AudioClip.ProgressListener listener) throws IOException {
        String lowerPath = path.toLowerCase(Locale.ROOT);
        if (lowerPath.endsWith(".mp3")) {
            try (FileWindow window = new FileWindow(path)) {
                return decodeMp3(path, window, listener);
            }
        }
        if (lowerPath.endsWith(".wav")) {
            try (FileWindow window = new FileWindow(path)) {
                return decodeWav(path, window, listener);
            }
        }
        return null;
    }

    private static boolean report(AudioClip.ProgressListener listener, double fractionComplete) {
        return listener == null || listener.reportProgress(fractionComplete);
    }

    private static AudioClip decodeMp3(String path, FileWindow window, AudioClip.ProgressListener listener)
            throws IOException {
        long start = skipId3v2Tags(window);
        long end = window.length;
        if (end - start >= 128 && window.byteAt(end - 128) == 'T' && window.byteAt(end - 127) == 'A'
                && window.byteAt(end - 126) == 'G') {
            end -= 128;
        }

        long[] offsets = new long[1024];
        int[] lengths = new int[1024];
        int count = 0;
        FrameHeader first = null;
        // True when the previous frame ended right at pos, so a header there is trusted as it is.
        boolean inSync = false;
        double lastReported = 0;
        long pos = start;
        while (end - pos >= 4) {
            if (end > start) {
                double fraction = (double) (pos - start) / (end - start);
                if (fraction - lastReported >= PROGRESS_STEP) {
                    if (!report(listener, fraction)) {
                        return count == 0 ? null
                                : AudioClip.mp3(path, first.sampleRate, first.samplesPerFrame, offsets, lengths, count);
                    }
                    lastReported = fraction;
                }
            }

            FrameHeader header = FrameHeader.read(window, pos);
            boolean valid = header != null && pos + header.length <= end
                    && (first == null || header.matches(first));
            if (valid && !inSync) {
                // At the start or after garbage, a header counts only when another matching header
                // or the end of the audio follows its frame.
                long next = pos + header.length;
                if (end - next >= 4) {
                    FrameHeader nextHeader = FrameHeader.read(window, next);
                    valid = nextHeader != null && nextHeader.matches(header);
                }
            }
            if (!valid) {
                pos++;
                inSync = false;
                continue;
            }

            if (first == null) {
                first = header;
                // An encoder's Xing/Info/VBRI frame carries no audio and describes the whole
                // file, so it is left out of the clip.
                if (header.isInfoFrame(window, pos)) {
                    pos += header.length;
                    inSync = true;
                    continue;
                }
            }
            if (count == offsets.length) {
                offsets = Arrays.copyOf(offsets, count * 2);
                lengths = Arrays.copyOf(lengths, count * 2);
            }
            offsets[count] = pos;
            lengths[count] = header.length;
            count++;
            pos += header.length;
            inSync = true;
        }

        if (count == 0) {
            return null;
        }
        report(listener, 1.0);
        return AudioClip.mp3(path, first.sampleRate, first.samplesPerFrame, offsets, lengths, count);
    }

    /**
     * Returns the position after any ID3v2 tags at the start. The tag size is syncsafe (7 bits per
     * byte) and leaves out the 10-byte header and the optional 10-byte footer.
     */
    private static long skipId3v2Tags(FileWindow window) throws IOException {
        long pos = 0;
        while (window.length - pos >= 10 && window.byteAt(pos) == 'I' && window.byteAt(pos + 1) == 'D'
                && window.byteAt(pos + 2) == '3') {
            int flags = window.byteAt(pos + 5);
            long size = 0;
            for (int i = 6; i < 10; i++) {
                int b = window.byteAt(pos + i);
                if (b >= 0x80) {
                    return pos;
                }
                size = (size << 7) | b;
            }
            pos += 10 + size;
            if ((flags & 0x10) != 0) {
                pos += 10;
            }
        }
        return Math.min(pos, window.length);
    }

    private static AudioClip decodeWav(String path, FileWindow window, AudioClip.ProgressListener listener)
            throws IOException {
        long length = window.length;
        if (length < 12 || !window.matches(0, "RIFF") || !window.matches(8, "WAVE")) {
            return null;
        }
        int formatTag = -1;
        int channels = 0;
        int sampleRate = 0;
        int bitsPerSample = 0;
        long dataOffset = -1;
        long dataSize = 0;
        long pos = 12;
        while (length - pos >= 8) {
            long chunkSize = window.readUInt32(pos + 4);
            long body = pos + 8;
            if (window.matches(pos, "fmt ")) {
                if (chunkSize < 16 || length - body < 16) {
                    return null;
                }
                formatTag = window.readUInt16(body);
                channels = window.readUInt16(body + 2);
                sampleRate = (int) Math.min(Integer.MAX_VALUE, window.readUInt32(body + 4));
                bitsPerSample = window.readUInt16(body + 14);
            } else if (window.matches(pos, "data") && dataOffset < 0) {
                dataOffset = body;
                dataSize = Math.min(chunkSize, length - body);
            }
            // Chunks are padded to an even length.
            pos = body + chunkSize + (chunkSize & 1);
        }

        // 1 is PCM, 0xFFFE is WAVE_FORMAT_EXTENSIBLE, taken as PCM too.
        if ((formatTag != 1 && formatTag != 0xFFFE) || (channels != 1 && channels != 2)
                || (bitsPerSample != 8 && bitsPerSample != 16) || sampleRate <= 0 || dataOffset < 0) {
            return null;
        }
        int blockAlign = channels * bitsPerSample / 8;
        dataSize -= dataSize % blockAlign;
        if (dataSize <= 0) {
            return null;
        }
        report(listener, 1.0);
        return AudioClip.wav(path, sampleRate, WAV_SAMPLES_PER_FRAME, channels, bitsPerSample, dataOffset,
                dataSize);
    }

    /**
     * An MPEG audio Layer III frame header.
     */
    private static final class FrameHeader {

        final int version;
        final int sampleRateIndex;
        final int sampleRate;
        final int samplesPerFrame;
        final int length;
        final boolean mono;
        final boolean hasCrc;

        private FrameHeader(int version, int sampleRateIndex, int sampleRate, int samplesPerFrame, int length,
                            boolean mono, boolean hasCrc) {
            this.version = version;
            this.sampleRateIndex = sampleRateIndex;
            this.sampleRate = sampleRate;
            this.samplesPerFrame = samplesPerFrame;
            this.length = length;
            this.mono = mono;
            this.hasCrc = hasCrc;
        }

        /**
         * Returns the header at pos, or null when the bytes there are not a valid Layer III header.
         */
        static FrameHeader read(FileWindow window, long pos) throws IOException {
            int b0 = window.byteAt(pos);
            int b1 = window.byteAt(pos + 1);
            int b2 = window.byteAt(pos + 2);
            int b3 = window.byteAt(pos + 3);
            if (b0 != 0xFF || (b1 & 0xE0) != 0xE0 || b2 < 0 || b3 < 0) {
                return null;
            }
            int version = (b1 >> 3) & 3;
            int layer = (b1 >> 1) & 3;
            int bitrateIndex = (b2 >> 4) & 15;
            int sampleRateIndex = (b2 >> 2) & 3;
            // Layer bits 01 mean Layer III; version 01 is reserved.
            if (version == 1 || layer != 1 || sampleRateIndex == 3) {
                return null;
            }
            int bitrate = version == VERSION_MPEG1 ? BITRATES_MPEG1[bitrateIndex] : BITRATES_MPEG2[bitrateIndex];
            if (bitrate == 0) {
                return null;
            }
            int sampleRate = SAMPLE_RATES_MPEG1[sampleRateIndex];
            if (version == VERSION_MPEG2) {
                sampleRate /= 2;
            } else if (version == VERSION_MPEG25) {
                sampleRate /= 4;
            }
            int padding = (b2 >> 1) & 1;
            int samplesPerFrame;
            int length;
            // Frame length = samples per frame / 8 * bit rate / sample rate + padding, in bytes.
            if (version == VERSION_MPEG1) {
                samplesPerFrame = 1152;
                length = 144 * bitrate * 1000 / sampleRate + padding;
            } else {
                samplesPerFrame = 576;
                length = 72 * bitrate * 1000 / sampleRate + padding;
            }
            boolean mono = ((b3 >> 6) & 3) == 3;
            boolean hasCrc = (b1 & 1) == 0;
            return new FrameHeader(version, sampleRateIndex, sampleRate, samplesPerFrame, length, mono, hasCrc);
        }

        boolean matches(FrameHeader other) {
            return version == other.version && sampleRateIndex == other.sampleRateIndex;
        }

        /**
         * Whether the frame at pos is a Xing/Info tag (after the side information) or a VBRI tag
         * (32 bytes after the header).
         */
        boolean isInfoFrame(FileWindow window, long pos) throws IOException {
            int sideInfoLength;
            if (version == VERSION_MPEG1) {
                sideInfoLength = mono ? 17 : 32;
            } else {
                sideInfoLength = mono ? 9 : 17;
            }
            long tagPos = pos + 4 + (hasCrc ? 2 : 0) + sideInfoLength;
            if (tagPos + 4 <= pos + length
                    && (window.matches(tagPos, "Xing") || window.matches(tagPos, "Info"))) {
                return true;
            }
            return length >= 40 && window.matches(pos + 36, "VBRI");
        }
    }

    /**
     * Random access to a file's bytes through a read buffer. Reading mostly moves forward.
     */
    private static final class FileWindow implements Closeable {

        final RandomAccessFile file;
        final long length;
        final byte[] buffer = new byte[64 * 1024];
        long bufferStart;
        int bufferLength;

        FileWindow(String path) throws IOException {
            file = new RandomAccessFile(path, "r");
            length = file.length();
        }

        /**
         * Returns the byte at pos as 0..255, or -1 outside the file.
         */
        int byteAt(long pos) throws IOException {
            if (pos < 0 || pos >= length) {
                return -1;
            }
            if (pos < bufferStart || pos >= bufferStart + bufferLength) {
                file.seek(pos);
                bufferStart = pos;
                bufferLength = 0;
                while (bufferLength < buffer.length) {
                    int read = file.read(buffer, bufferLength, buffer.length - bufferLength);
                    if (read < 0) {
                        break;
                    }
                    bufferLength += read;
                }
                if (bufferLength == 0) {
                    return -1;
                }
            }
            return buffer[(int) (pos - bufferStart)] & 0xFF;
        }

        boolean matches(long pos, String text) throws IOException {
            for (int i = 0; i < text.length(); i++) {
                if (byteAt(pos + i) != text.charAt(i)) {
                    return false;
                }
            }
            return true;
        }

        int readUInt16(long pos) throws IOException {
            return Math.max(0, byteAt(pos)) | Math.max(0, byteAt(pos + 1)) << 8;
        }

        long readUInt32(long pos) throws IOException {
            return readUInt16(pos) | (long) readUInt16(pos + 2) << 16;
        }

        @Override
        public void close() throws IOException {
            file.close();
        }
    }
}
