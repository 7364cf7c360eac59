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
    public LameBuilder g(int sampleRate) { inSampleRate = sampleRate; return this; }

    /** Number of output channels (1 or 2). */
    public LameBuilder j(int channels) { outChannels = channels; return this; }

    /** Channel mode. */
    public LameBuilder h(Mode m) { mode = m; return this; }

    /** CBR bit rate in kbps. */
    public LameBuilder i(int kbps) { bitRate = kbps; return this; }

    /** Output sample rate in Hz (0 or the input rate: no resampling). */
    public LameBuilder k(int sampleRate) { outSampleRate = sampleRate; return this; }

    /** Gain applied to the samples before encoding. */
    public LameBuilder l(float gain) { scale = gain; return this; }

    public LameBuilder e(String v) { title = v; return this; }

    public LameBuilder c(String v) { artist = v; return this; }

    public LameBuilder b(String v) { album = v; return this; }

    public LameBuilder d(String v) { comment = v; return this; }

    public LameBuilder f(String v) { year = v; return this; }

    /** Builds the encoder. */
    public AndroidLame a() { return new AndroidLame(this); }
}
