// Stand-in for Architectury's EventFactory: builds events whose invoker runs listeners until one interrupts.
package dev.architectury.event;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event with an explicit invoker built from the current listeners. */
    public static <T> Event<T> of(Function<List<T>, T> invokerFactory) {
        return new SimpleEvent<>(invokerFactory);
    }

    /**
     * An event whose listeners return EventResult: they run in order until one interrupts, and
     * that result is returned; otherwise pass. Listeners returning anything else all run.
     */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createEventResult(T... typeGetter) {
        Class<T> type = (Class<T>) typeGetter.getClass().getComponentType();
        return of(listeners -> (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                new LoopHandler<>(listeners)));
    }

    private record LoopHandler<T>(List<T> listeners) implements InvocationHandler {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    default -> "EventInvoker";
                };
            }
            for (T listener : listeners) {
                Object result;
                try {
                    result = method.invoke(listener, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                // A null or non-EventResult return passes on here; Architectury requires a
                // non-null EventResult from each listener.
                if (result instanceof EventResult eventResult && eventResult.interruptsFurtherEvaluation()) {
                    return eventResult;
                }
            }
            // Architectury always returns pass; the false and null fallbacks are this stub's own.
            if (method.getReturnType() == EventResult.class) return EventResult.pass();
            if (method.getReturnType() == boolean.class) return false;
            return null;
        }
    }

    private static final class SimpleEvent<T> implements Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        SimpleEvent(Function<List<T>, T> invokerFactory) {
            this.invoker = invokerFactory.apply(listeners);
        }

        @Override
        public T invoker() {
            return invoker;
        }

        @Override
        public void register(T listener) {
            listeners.add(listener);
        }

    }
}
