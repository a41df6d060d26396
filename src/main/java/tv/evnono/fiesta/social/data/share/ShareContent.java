/*
 * Marker interface with no methods; any class may implement it as shareable content.
 */
package tv.evnono.fiesta.social.data.share;

public interface ShareContent {
}
