package com.zalralix.node;

/**
 * Decides whether an agent step may run by itself, needs the user's approval, or is refused.
 *
 * The user picks the mode in the chat screen, which calls {@link #setMode}; it holds for every
 * agent run until changed. Rules, in order:
 * <ul>
 *   <li>read-only mode refuses every write and command;</li>
 *   <li>a secret-shaped path (Workspace.isSecretShaped) always asks;</li>
 *   <li>reads inside the workspace run; reads outside it ask;</li>
 *   <li>writes inside the workspace ask in "ask" mode and run in auto-edit; writes outside it
 *       ask;</li>
 *   <li>commands always ask.</li>
 * </ul>
 */
public class Permissions {

    public enum Mode { READ_ONLY, ASK, AUTO_EDIT }

    public enum Decision { ALLOW, ASK, DENY }

    private static volatile Mode mode = Mode.ASK;

    /** Set from the chat screen's mode picker; null restores the default, "ask". */
    public static void setMode(Mode m) {
        mode = m != null ? m : Mode.ASK;
    }

    public static Mode mode() {
        return mode;
    }

    /** One step the agent wants to take: read or write a path, or run a command. */
    public static class Action {
        public enum Kind { READ, WRITE, EXEC }

        public final Kind kind;
        /** The workspace-relative path, or the command line. */
        public final String target;
        /** For writes: whether the path was resolved inside the workspace. */
        public final boolean inWorkspace;

        private Action(Kind kind, String target, boolean inWorkspace) {
            this.kind = kind;
            this.target = target;
            this.inWorkspace = inWorkspace;
        }

        public static Action read(String path) {
            return new Action(Kind.READ, path, true);
        }

        public static Action write(String path, boolean inWorkspace) {
            return new Action(Kind.WRITE, path, inWorkspace);
        }

        public static Action exec(String command) {
            return new Action(Kind.EXEC, command, false);
        }

        /** Reads after "permission denied for" and "the user denied", e.g. "writing notes.txt". */
        public String describe() {
            if (kind == Kind.READ) return "reading " + target;
            if (kind == Kind.WRITE) return "writing " + target;
            return "running the command: " + target;
        }
    }

    /** The decision for {@code action} under the current mode, after every rule above. */
    public Decision decideFinal(Action action, Workspace ws) {
        Mode m = mode;
        if (action.kind == Action.Kind.EXEC) {
            return m == Mode.READ_ONLY ? Decision.DENY : Decision.ASK;
        }
        if (action.kind == Action.Kind.WRITE && m == Mode.READ_ONLY) return Decision.DENY;
        if (Workspace.isSecretShaped(action.target)) return Decision.ASK;
        if (!inside(action.target, ws)) return Decision.ASK;
        if (action.kind == Action.Kind.READ) return Decision.ALLOW;
        return action.inWorkspace && m == Mode.AUTO_EDIT ? Decision.ALLOW : Decision.ASK;
    }

    /** The path resolves inside the workspace; a missing workspace holds nothing. */
    private static boolean inside(String path, Workspace ws) {
        if (ws == null) return false;
        try {
            ws.resolve(path);
            return true;
        } catch (Workspace.Refused r) {
            return false;
        }
    }
}
