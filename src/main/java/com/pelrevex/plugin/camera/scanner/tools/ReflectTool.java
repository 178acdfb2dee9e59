/*
 * Reads and writes fields by name through reflection, searching the class first and then each
 * superclass in turn, so private fields declared in a parent are reachable too. getFieldAll
 * collects declared fields from a bounded number of class levels, filtered by whether they are
 * static or final.
 */
package com.pelrevex.plugin.camera.scanner.tools;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ReflectTool {
    public static Field findGlobally(Class<?> clazz, String fieldName) throws Exception {
        Field field;
        try {
            field = clazz.getDeclaredField(fieldName);
        } catch (NoSuchFieldException e) {
            Class<?> parent = clazz.getSuperclass();
            if (parent == null) {
                // Reached only at the top of the chain, so callers get the NoSuchFieldException
                // raised for the class that has no superclass.
                throw e;
            }

            field = findGlobally(parent, fieldName);
        }

        return field;
    }

    public static Object getValue(Object obj, String name) throws Exception {
        Field field = findGlobally(obj.getClass(), name);
        field.setAccessible(true);
        return field.get(obj);
    }

    public static void setValue(Object obj, String name, Object value) throws Exception {
        Field field = findGlobally(obj.getClass(), name);
        field.setAccessible(true);
        field.set(obj, value);
    }

    public static List<Field> getFieldAll(Class<?> clazz, int superiorCount, boolean containStatic, boolean containFinal) throws Exception {
        List<Field> fieldList = new ArrayList();

        // superiorCount counts class levels: 1 gives only clazz, 2 adds its superclass, zero or
        // less returns an empty list, and the fields of Object are never included.
        while(superiorCount > 0 && clazz != Object.class) {
            Field[] fields = clazz.getDeclaredFields();

            for(int i = 0; i < fields.length; ++i) {
                Field field = fields[i];
                if ((!Modifier.isStatic(field.getModifiers()) || containStatic) && (!Modifier.isFinal(field.getModifiers()) || containFinal)) {
                    fieldList.add(field);
                }
            }

            clazz = clazz.getSuperclass();
            --superiorCount;
        }

        return fieldList;
    }
}
