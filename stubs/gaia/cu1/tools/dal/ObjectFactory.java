/* Stand-in for a package that cannot be had here, written from this project's calls. */
package gaia.cu1.tools.dal;

import gaia.cu1.tools.dm.GaiaRoot;
import gaia.cu1.tools.exception.GaiaException;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes and converts data-model objects. The implementation of a data-model interface p.dm.X is the
 * class p.dmimpl.XImpl (or p.XImpl, p.impl.XImpl), found by reflection.
 */
public class ObjectFactory<T> implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private final Class<T> type;

    public ObjectFactory(Class<T> type) {
        if (type == null) {
            throw new IllegalArgumentException("No type given");
        }
        this.type = type;
    }

    /**
     * Copies into target the value of every instance field that source has and target's class also
     * declares (same name, assignable type). Arrays are copied, not shared.
     */
    public static void convert(GaiaRoot target, GaiaRoot source) throws GaiaException {
        if (target == null || source == null) {
            throw new GaiaException("Cannot convert " + source + " into " + target);
        }
        List<Field> targetFields = instanceFields(target.getClass());
        for (Field sf : instanceFields(source.getClass())) {
            // the same field when target's class has it, else a field of the same name and type
            Field tf = sf.getDeclaringClass().isInstance(target) ? sf : null;
            for (int i = 0; tf == null && i < targetFields.size(); i++) {
                Field f = targetFields.get(i);
                if (f.getName().equals(sf.getName()) && wrap(f.getType()).isAssignableFrom(wrap(sf.getType()))) {
                    tf = f;
                }
            }
            if (tf == null) {
                continue;
            }
            try {
                sf.setAccessible(true);
                tf.setAccessible(true);
                tf.set(target, copyArrays(sf.get(source)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new GaiaException("Cannot copy field " + sf.getName() + " of "
                        + source.getClass().getName() + " into " + target.getClass().getName(), e);
            }
        }
    }

    /** @return the class implementing the data-model interface (the class itself if it is concrete) */
    public static <I> Class<? extends I> getImplementingClass(Class<I> iface) throws GaiaException {
        if (iface == null) {
            throw new GaiaException("No data-model type given");
        }
        if (!iface.isInterface() && !Modifier.isAbstract(iface.getModifiers())) {
            return iface;
        }
        String pkg = iface.getPackage() == null ? "" : iface.getPackage().getName();
        String simple = iface.getSimpleName() + "Impl";
        List<String> candidates = new ArrayList<>();
        if (pkg.equals("dm") || pkg.endsWith(".dm")) {
            candidates.add(pkg + "impl." + simple);
        }
        candidates.add(pkg.isEmpty() ? simple : pkg + "." + simple);
        candidates.add(pkg.isEmpty() ? "impl." + simple : pkg + ".impl." + simple);
        ClassLoader loader = iface.getClassLoader() != null ? iface.getClassLoader() : ObjectFactory.class.getClassLoader();
        for (String name : candidates) {
            Class<?> c;
            try {
                c = Class.forName(name, false, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (iface.isAssignableFrom(c) && !c.isInterface() && !Modifier.isAbstract(c.getModifiers())) {
                return c.asSubclass(iface);
            }
        }
        throw new GaiaException("No implementation of " + iface.getName() + " found (tried " + candidates + ")");
    }

    /** @return a new instance of the factory's type holding the fields of source */
    public T convert(GaiaRoot source) throws GaiaException {
        if (source == null) {
            throw new GaiaException("Nothing to convert into " + type.getName());
        }
        Object target;
        try {
            target = getImplementingClass(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new GaiaException("Cannot make an instance of " + type.getName(), e);
        }
        if (!(target instanceof GaiaRoot)) {
            throw new GaiaException(type.getName() + " is not a data-model type");
        }
        convert((GaiaRoot) target, source);
        return type.cast(target);
    }

    private static List<Field> instanceFields(Class<?> c) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) {
            return c;
        }
        return Array.get(Array.newInstance(c, 1), 0).getClass();
    }

    private static Object copyArrays(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int n = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), n);
        for (int i = 0; i < n; i++) {
            Array.set(copy, i, copyArrays(Array.get(value, i)));
        }
        return copy;
    }
}
