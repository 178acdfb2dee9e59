/*
 * Checks ReflectTool on a two-level class pair: findGlobally finds an inherited private field or
 * throws NoSuchFieldException, and getValue and setValue reach private fields on either level.
 * getFieldAll's second argument counts class levels from B upward, with 1 meaning B alone and a
 * count beyond the hierarchy allowed; the flags add static and final fields, so SF, being both,
 * appears only with both set.
 */
package com.pelrevex.plugin.camera.scanner.tools;

import static org.junit.Assert.*;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TreeSet;

public class ReflectToolTest {
    static class A {
        private static final int SF = 0;
        static int sa;
        final int fa = 1;
        private int a = 2;
    }

    static class B extends A {
        private String b = "b";
    }

    static Set<String> names(int up, boolean st, boolean fin) throws Exception {
        Set<String> s = new TreeSet<>();
        for (Field f : ReflectTool.getFieldAll(B.class, up, st, fin)) s.add(f.getName());
        return s;
    }

    @Test
    public void findsGetsSetsAndListsFields() throws Exception {
        assertEquals(A.class, ReflectTool.findGlobally(B.class, "a").getDeclaringClass());
        assertThrows(NoSuchFieldException.class, () -> ReflectTool.findGlobally(B.class, "none"));
        B o = new B();
        ReflectTool.setValue(o, "a", 5);
        ReflectTool.setValue(o, "b", "x");
        assertEquals(5, ReflectTool.getValue(o, "a"));
        assertEquals("x", ReflectTool.getValue(o, "b"));

        assertEquals(Set.of("b"), names(1, true, true));
        assertEquals(Set.of("a", "b"), names(2, false, false));
        assertEquals(Set.of("a", "b", "sa"), names(2, true, false));
        // Nine levels is more than the hierarchy has; the walk still stops and adds nothing beyond
        // A's fields.
        assertEquals(Set.of("a", "b", "fa"), names(9, false, true));
        assertEquals(Set.of("a", "b", "fa", "sa", "SF"), names(2, true, true));
    }
}
