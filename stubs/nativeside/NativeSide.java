package nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the native side of the later version (the library that calls the toolkit classes
 * through JNI and receives their native callbacks). It keeps each call it is told, with its
 * arguments, so that a run or a test can read what the native side was told.
 */
public final class NativeSide {

    private static final List<Object[]> calls = new ArrayList<>();

    private NativeSide() {
    }

    static synchronized void record(String name, Object... args) {
        Object[] call = new Object[args.length + 1];
        call[0] = name;
        System.arraycopy(args, 0, call, 1, args.length);
        calls.add(call);
        System.out.println("native side <- " + name + Arrays.toString(args));
    }

    /** The arguments of each call of that name, oldest first. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(Arrays.copyOfRange(call, 1, call.length));
            }
        }
        return found;
    }

    /** The arguments of the latest call of that name, or null. */
    public static Object[] last(String name) {
        List<Object[]> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    static synchronized void reset() {
        calls.clear();
    }
}
