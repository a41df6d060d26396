package tv.evnono.fiesta.live.encoder;

/**
 * Settings of the stream encoder.
 */
public class EncoderSettings {

    /**
     * Orientation of the pushed picture.
     */
    public enum Orientation {
        /**
         * The only value, so every pushed picture is vertical.
         */
        VERTICAL
    }
}
