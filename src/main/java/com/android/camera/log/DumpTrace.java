package com.android.camera.log;

public abstract class DumpTrace {
    private static String getCaller(final StackTraceElement[] stack, final int level) {
        // Index 4 is the first frame reported, so level 0 reads stack[4] and level 2 reads
        // stack[6].
        int index = 3 + level + 1;
        // Past the end of the trace a placeholder is returned instead of throwing.
        if (index < stack.length) {
            return stack[index].toString();
        }
        return "<bottom of call stack>";
    }

    /**
     * Returns the given number of callers above the current call, separated by ", ".
     *
     * @param level number of callers to list
     * @return the callers as text
     */
    public static String getCallers(final int level) {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final StringBuilder sb = new StringBuilder();
        // Every entry, including the last, ends with ", ". A level of 0 or less gives "".
        for (int i = 0; i < level; i++) {
            sb.append(getCaller(stack, i)).append(", ");
        }
        return sb.toString();
    }

}
