// Stand-in for the maker's MP3 encoder builder, not available; collects the settings that
// AndroidLame hands to de.sciss:jump3r.
package com.a4u.androidlame;

public class LameBuilder {

    public enum Mode { STEREO, JOINT_STEREO, MONO, DEFAULT }

    int inSampleRate = 44100;
    int outChannels = 2;
    Mode mode = Mode.DEFAULT;
    int bitRate = 128;
    int outSampleRate = 0;
    float scale = 1.0f;
    String title;
    String artist;
    String album;
    String comment;
    String year;

    /** Input sample rate in Hz. */
    public LameBuilder setInSampleRate(int sampleRate) { inSampleRate = sampleRate; return this; }

    /** Number of output channels (1 or 2). */
    public LameBuilder setOutChannels(int channels) { outChannels = channels; return this; }

    /** Channel mode. */
    public LameBuilder setMode(Mode m) { mode = m; return this; }

    /** CBR bit rate in kbps. */
    public LameBuilder setOutBitrate(int kbps) { bitRate = kbps; return this; }

    /** Output sample rate in Hz (0 or the input rate: no resampling). */
    public LameBuilder setOutSampleRate(int sampleRate) { outSampleRate = sampleRate; return this; }

    /** Gain applied to the samples before encoding. */
    public LameBuilder setScaleInput(float gain) { scale = gain; return this; }

    public LameBuilder setId3tagTitle(String v) { title = v; return this; }

    public LameBuilder setId3tagArtist(String v) { artist = v; return this; }

    public LameBuilder setId3tagAlbum(String v) { album = v; return this; }

    public LameBuilder setId3tagComment(String v) { comment = v; return this; }

    public LameBuilder setId3tagYear(String v) { year = v; return this; }

    /** Builds the encoder. */
    public AndroidLame build() { return new AndroidLame(this); }
}
