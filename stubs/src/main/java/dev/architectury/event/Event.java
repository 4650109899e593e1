// Stand-in for Architectury's Event: a list of listeners and an invoker that calls them in order.
package dev.architectury.event;

public interface Event<T> {
    T invoker();

    void register(T listener);
}
