// Stand-in for Minecraft's GameTestRegistry (as NeoForge patches it): the @GameTest methods of the registered test classes, by test name.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestRegistry {
    private static final Map<String, TestFunction> TEST_FUNCTIONS = new TreeMap<>();

    private GameTestRegistry() {
    }

    /**
     * Each static @GameTest method of the class, named "class.method" (both lowercased). Its template is
     * that name when it gives none, else its own, after "class." unless @PrefixGameTestTemplate(false),
     * in the namespace of the class's @GameTestHolder.
     */
    public static void register(Class<?> testClass) {
        String className = testClass.getSimpleName().toLowerCase(Locale.ROOT);
        GameTestHolder holder = testClass.getAnnotation(GameTestHolder.class);
        for (Method method : testClass.getDeclaredMethods()) {
            GameTest test = method.getAnnotation(GameTest.class);
            // Instance @GameTest methods are skipped in this stub, unlike Minecraft, which runs
            // them on a new instance of their class.
            if (test == null || !Modifier.isStatic(method.getModifiers())) {
                continue;
            }
            String testName = className + "." + method.getName().toLowerCase(Locale.ROOT);
            PrefixGameTestTemplate prefix = method.isAnnotationPresent(PrefixGameTestTemplate.class)
                    ? method.getAnnotation(PrefixGameTestTemplate.class) : testClass.getAnnotation(PrefixGameTestTemplate.class);
            String template = test.template().isEmpty() ? testName
                    : (prefix == null || prefix.value() ? className + "." : "") + test.template();
            String structure = (holder == null ? "minecraft" : holder.value()) + ":" + template;
            // Tests are kept in a map sorted by name, so a second test with the same name replaces
            // the first in this stub; Minecraft keeps its test functions in a list.
            TEST_FUNCTIONS.put(testName, new TestFunction(testName, structure, test.timeoutTicks(), helper -> invoke(method, helper)));
        }
    }

    private static void invoke(Method method, GameTestHelper helper) {
        try {
            method.invoke(null, helper);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (e.getCause() instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return TEST_FUNCTIONS.values();
    }

    public static Optional<TestFunction> findTestFunction(String testName) {
        return Optional.ofNullable(TEST_FUNCTIONS.get(testName));
    }
}
