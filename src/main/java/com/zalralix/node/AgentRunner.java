package com.zalralix.node;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the agent in a workspace folder: asks the model, runs each tool call it makes through
 * AgentTools, and returns its final answer.
 *
 * <p>The model keeps its own conversation (the manual was handed to it by the screen), so each
 * turn sends only the next message: the task first, then the step's observation, a parse error
 * to mend, or a check's correction. run() blocks and calls the Listener on its own thread.</p>
 */
public class AgentRunner {

    /**
     * The most model replies one run asks for: tool steps, broken calls and the answer sent back
     * by the completion check all count. Reaching it ends the run with {@link #limitText()}.
     */
    public static final int MAX_STEPS = 20;

    /** A chat model: one message in, its whole reply out. */
    public interface Model {
        String reply(String message) throws Exception;
    }

    /** User-facing notes while the run goes on: step lines, loop and completion checks. */
    public interface Listener {
        void onNote(String note);
    }

    private final Model model;
    private final AgentTools tools;
    private volatile boolean stopped;

    public AgentRunner(Model model, AgentTools tools) {
        this.model = model;
        this.tools = tools;
    }

    /** Asks the running loop to end after the current step. */
    public void stop() {
        stopped = true;
    }

    /** Runs the task to the end; returns the text to show as the final answer. */
    public String run(String task, Listener listener) throws Exception {
        stopped = false;
        LoopGuard guard = new LoopGuard();
        List<ClaimCheck.Action> actions = new ArrayList<>();
        boolean gated = false;
        String message = task;
        for (int turn = 0; turn < MAX_STEPS; turn++) {
            if (stopped) return stoppedByUserText(guard.executions());
            String reply = model.reply(message);
            if (reply == null) reply = "";

            if (!AgentCall.looksLikeAttempt(reply)) {
                // The final answer: checked once; a second unsupported answer is labelled.
                List<String> claims = ClaimCheck.unsupportedClaims(reply, actions);
                if (claims.isEmpty()) return reply;
                if (gated) return ClaimCheck.incompleteLabel(claims) + "\n\n" + reply;
                gated = true;
                note(listener, ClaimCheck.gateNote(claims));
                message = ClaimCheck.correctionText(claims);
                continue;
            }

            AgentCall call;
            try {
                call = AgentCall.parse(reply);
            } catch (AgentCall.ParseException e) {
                note(listener, "Broken tool call sent back to mend: " + e.getMessage());
                message = "Tool error: your tool call could not be read: " + e.getMessage()
                        + ". Reply with the corrected call alone on one line, e.g. "
                        + "TOOL: read_file(\"notes.txt\").";
                continue;
            }

            if (guard.before(call) == LoopGuard.STOP) return LoopGuard.stoppedText(call);
            if (stopped) return stoppedByUserText(guard.executions());

            note(listener, "Step " + (guard.executions() + 1) + ": " + LoopGuard.shortDesc(call));
            String observation = tools.execute(call);
            if (observation == null) observation = "";
            actions.add(new ClaimCheck.Action(call.name,
                    call.args.isEmpty() ? null : call.args.get(0),
                    !observation.startsWith("Tool error")));

            message = observation;
            if (guard.observe(call, observation) == LoopGuard.CORRECT) {
                note(listener, LoopGuard.noteText(call));
                message = observation + "\n\n" + LoopGuard.correctionText(call);
            }
        }
        return limitText();
    }

    /** What run() returns when MAX_STEPS replies brought no final answer. */
    public static String limitText() {
        return "Stopped: the agent used its " + MAX_STEPS
                + " steps without giving a final answer.";
    }

    static String stoppedByUserText(int steps) {
        return "Stopped: you ended the run after " + steps + " step" + (steps == 1 ? "" : "s") + ".";
    }

    private static void note(Listener listener, String text) {
        if (listener != null) listener.onNote(text);
    }
}
