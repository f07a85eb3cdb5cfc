/*
 * Value type for one logged action, compared by type and argument contents, so equal lines parse
 * to equal actions. When reading, any run of whitespace separates fields and lines are split on
 * newlines, so toString output reads back as the same action.
 */
package com.prilalio.painttester;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One entry of RenderScriptPainter's action log: a type and its int arguments. toString gives
 * one line of the log, "type arg0 arg1 ...", and parseLog reads those lines back.
 */
class Action {
    final int type;
    /**
     * Kept as passed in, not copied, so changing the array later changes equals, hashCode and
     * toString.
     */
    final int[] args;

    Action(int type, int[] args) {
        this.type = type;
        this.args = args;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Action)) {
            return false;
        }
        Action a = (Action) o;
        return type == a.type && Arrays.equals(args, a.args);
    }

    @Override
    public int hashCode() {
        return 31 * type + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(type);
        for (int arg : args) {
            s.append(' ').append(arg);
        }
        return s.toString();
    }

    /**
     * Reads the text toLogString wrote, one action per line, in order. Blank lines are skipped.
     * Returns null when a line cannot be read or no action is found.
     */
    static Action[] parseLog(String log) {
        List<Action> actions = new ArrayList<>();
        for (String line : log.split("\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // After the trim fields[0] is the type: "3 10 20" gives type 3 with args {10, 20}, and
            // "3" alone gives an empty args array.
            String[] fields = line.split("\\s+");
            try {
                int[] args = new int[fields.length - 1];
                for (int i = 0; i < args.length; i++) {
                    args[i] = Integer.parseInt(fields[i + 1]);
                }
                actions.add(new Action(Integer.parseInt(fields[0]), args));
            } catch (NumberFormatException e) {
                // A single unreadable field, or a number beyond int range, rejects the whole log
                // and not only its line.
                return null;
            }
        }
        if (actions.isEmpty()) {
            return null;
        }
        return actions.toArray(new Action[actions.size()]);
    }
}
