package tv.evnono.fiesta.init;

/**
 * 占位类
 */
public class Placeholder {
}
