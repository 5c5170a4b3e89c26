package com.zalralix.node;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects a model stuck repeating the exact same tool step (name + args) and
 * producing the same observation again. When it sees that, the loop gets one
 * corrective nudge telling the model to try something different; a repeat of
 * the same step after that nudge means it ignored the nudge, and the run is
 * stopped.
 */
public final class LoopGuard {
    /** Loop-check verdict: carry on. */
    public static final int PROCEED = 0;
    /** Nudge the model to change strategy before continuing. */
    public static final int CORRECT = 1;
    /** Ignored the nudge too - stop the loop. */
    public static final int STOP = 2;

    private final List<String[]> history = new ArrayList<String[]>();
    private final Set<String> correctedPairs = new HashSet<String>();
    private final Set<String> correctedSigs = new HashSet<String>();

    /** Canonical signature for an action: tool name plus its ordered arguments. */
    public static String signature(AgentCall call) {
        return call.toString();
    }

    /** Called BEFORE executing a step. Returns STOP for a repeat already ignored with a nudge. */
    public int before(AgentCall call) {
        String sig = signature(call);
        if (correctedSigs.contains(sig)) {
            return STOP;
        }
        return PROCEED;
    }

    /** Called AFTER producing an observation for a step. */
    public int observe(AgentCall call, String observation) {
        String sig = signature(call);
        String obs = (observation == null) ? "" : observation;
        // A control-character separator keeps the (sig, obs) pair key unambiguous.
        String pairKey = sig + "\u0001" + obs;

        boolean sawSameStepAndResult = false;
        for (String[] record : history) {
            if (record[0].equals(sig) && record[1].equals(obs)) {
                sawSameStepAndResult = true;
                break;
            }
        }

        history.add(new String[]{sig, obs});

        if (sawSameStepAndResult && !correctedPairs.contains(pairKey)) {
            correctedPairs.add(pairKey);
            correctedSigs.add(sig);
            return CORRECT;
        }
        return PROCEED;
    }

    /** How many steps have been recorded. */
    public int executions() {
        return history.size();
    }

    /** Feedback for the model after a CORRECT verdict. */
    public static String correctionText(AgentCall call) {
        return "[Loop check] You already ran this exact step - " + call.toString()
            + " - and it returned the same result as before. Running it again "
            + "will not change the outcome. Do something different: use a "
            + "different tool or different arguments, or give your final answer "
            + "with what you have.";
    }

    /** Note describing a nudge given by LoopGuard. */
    public static String noteText(AgentCall call) {
        return "Loop check: the model repeated " + call.toString()
            + " and got the same result - told to try something different.";
    }

    /** Stop notice for a model that ignored a nudge and repeated. */
    public static String stoppedText(AgentCall call) {
        return "Stopped: the model repeated the same step (" + shortDesc(call)
            + ") with the same result and made no progress.";
    }

    /** Short step name for the stop notice: tool plus its first argument. */
    public static String shortDesc(AgentCall call) {
        if (call.args.isEmpty()) {
            return call.name;
        }
        return call.name + " " + call.args.get(0);
    }
}
