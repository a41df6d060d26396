package tv.evnono.fiesta.api.events;

/**
 * 重连事件
 */
public class OnlineRetryEvent {
}
