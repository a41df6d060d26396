package tv.evnono.fiesta.api.events;

/**
 * 离线
 */
public class OfflineEvent {
}
