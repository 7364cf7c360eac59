package com.a4u.recorder.model;

import android.media.AudioFormat;

import com.a4u.recorder.service.RecorderService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * A decoded audio file cut into frames. Only the frame positions are kept in memory; the bytes
 * are read back from the source file when frames are written, so the source must still exist.
 * Instances come from AudioDecoder.decode.
 */
public class AudioClip {

    /**
     * Receives the decode progress as a fraction from 0 to 1. Returning false stops the decode.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final int COPY_BUFFER_SIZE = 64 * 1024;

    private final String path;
    private final boolean wav;
    private final int sampleRate;
    private final int samplesPerFrame;
    private final int numFrames;

    // MP3: where each frame starts in the file and how long it is.
    private final long[] frameOffsets;
    private final int[] frameLengths;

    // WAV: the PCM layout. Every frame holds frameBytes bytes except possibly the last one.
    private final int channels;
    private final int bitsPerSample;
    private final long dataOffset;
    private final long dataSize;
    private final long frameBytes;

    private AudioClip(String path, boolean wav, int sampleRate, int samplesPerFrame, int numFrames,
                      long[] frameOffsets, int[] frameLengths, int channels, int bitsPerSample,
                      long dataOffset, long dataSize) {
        this.path = path;
        this.wav = wav;
        this.sampleRate = sampleRate;
        this.samplesPerFrame = samplesPerFrame;
        this.numFrames = numFrames;
        this.frameOffsets = frameOffsets;
        this.frameLengths = frameLengths;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.frameBytes = (long) samplesPerFrame * channels * (bitsPerSample / 8);
    }

    /**
     * An MP3 clip. The arrays may be longer than numFrames; only the first numFrames entries count.
     */
    static AudioClip mp3(String path, int sampleRate, int samplesPerFrame, long[] frameOffsets,
                         int[] frameLengths, int numFrames) {
        return new AudioClip(path, false, sampleRate, samplesPerFrame, numFrames, frameOffsets,
                frameLengths, 0, 0, 0L, 0L);
    }

    /**
     * A WAV clip whose PCM data starts at dataOffset and is dataSize bytes long, a whole number of
     * sample blocks.
     */
    static AudioClip wav(String path, int sampleRate, int samplesPerFrame, int channels,
                         int bitsPerSample, long dataOffset, long dataSize) {
        long frameBytes = (long) samplesPerFrame * channels * (bitsPerSample / 8);
        int numFrames = (int) ((dataSize + frameBytes - 1) / frameBytes);
        return new AudioClip(path, true, sampleRate, samplesPerFrame, numFrames, null, null,
                channels, bitsPerSample, dataOffset, dataSize);
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * Writes frames startFrame to startFrame + count - 1 as a playable file of the clip's format,
     * then closes out (the trim caller hands over a stream it does not close itself). The range is
     * clamped to the clip, so a range past the end writes what is left, possibly no frame at all.
     * For WAV a 44-byte header with the sizes of the written PCM comes first.
     */
    public void writeFrames(OutputStream out, int startFrame, int count) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            int start = Math.max(0, Math.min(startFrame, numFrames));
            int end = (int) Math.min(numFrames, Math.max((long) start, (long) start + count));
            byte[] buffer = new byte[COPY_BUFFER_SIZE];
            if (wav) {
                long from = start * frameBytes;
                long to = Math.min(dataSize, end * frameBytes);
                long pcmLength = Math.max(0L, to - from);
                int channelConfig = channels == 1
                        ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
                int encoding = bitsPerSample == 8
                        ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
                // WavHeader takes the whole file length, header included.
                out.write(new RecorderService.WavHeader(sampleRate, channelConfig, encoding,
                        pcmLength + 44L).toBytes());
                copy(file, dataOffset + from, pcmLength, out, buffer);
            } else {
                // Frames that follow each other in the file are copied in one run.
                int i = start;
                while (i < end) {
                    long runStart = frameOffsets[i];
                    long runEnd = runStart + frameLengths[i];
                    i++;
                    while (i < end && frameOffsets[i] == runEnd) {
                        runEnd += frameLengths[i];
                        i++;
                    }
                    copy(file, runStart, runEnd - runStart, out, buffer);
                }
            }
        } finally {
            out.close();
        }
    }

    private static void copy(RandomAccessFile file, long offset, long length, OutputStream out,
                             byte[] buffer) throws IOException {
        file.seek(offset);
        long remaining = length;
        while (remaining > 0) {
            int read = file.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                throw new IOException("Unexpected end of file");
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
    }
}
