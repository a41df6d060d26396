/*
 * Empty class with no fields or methods.
 */
package tv.evnono.fiesta.ui.fragment.living;

public class LivingPlaceholder {
}
