package tv.evnono.fiesta.live.encoder;

/**
 * The muxer the encoder builds for each session, with its mode: 0 (the default) streams, 1 keeps
 * the output local.
 */
public class EncoderOptions extends Muxer {

    /**
     * Starts at 0, so a muxer never given a mode streams.
     */
    private int mode = 0;

    public void setMode(int mode) {
        this.mode = mode;
    }
}
