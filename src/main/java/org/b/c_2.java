package org.b;

/**
 * Callback contract with one error, one handle, one completion and one item overload.
 */
public interface c_2<T> {
    void a(Throwable e);

    void a(org.reactivestreams.Subscription d);

    void a_();

    void a_(T t);
}
