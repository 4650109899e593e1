// Stand-in for FML's ObfuscationReflectionHelper: sets a class's private field by name (names are Mojang's at run time).
package net.neoforged.fml.util;

import java.lang.reflect.Field;

public final class ObfuscationReflectionHelper {
    private ObfuscationReflectionHelper() {
    }

    /** Sets the named field of the class on the instance; fails when there is no such field. */
    public static <T, E> void setPrivateValue(Class<? super T> classToAccess, T instance, E value, String fieldName) {
        try {
            Field field = classToAccess.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(instance, value);
        } catch (ReflectiveOperationException exception) {
            // A missing field also lands here; FML throws UnableToFindFieldException.
            throw new UnableToAccessFieldException(exception);
        }
    }

    public static class UnableToAccessFieldException extends RuntimeException {
        public UnableToAccessFieldException(Exception cause) {
            super(cause);
        }
    }
}
