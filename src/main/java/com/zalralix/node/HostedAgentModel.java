/*
 * Runs one chat reply against a remote host as an AgentRunner.Model. Each reply builds a text
 * prompt from the manual, the turns given at construction and the turns this instance has already
 * answered. It submits that prompt through GuestClient and polls the job until it finishes, fails
 * or the poll limit runs out. Answered turns are kept in the instance's own list so later prompts
 * carry them, while the constructor's turns are copied once and left unchanged.
 */
package com.zalralix.node;

import java.util.ArrayList;
import java.util.List;

public class HostedAgentModel implements AgentRunner.Model {

  /**
   * Character budget for the whole prompt; the trimmed manual plus its blank line is subtracted
   * first, and only the turns are cut to fit.
   */
  static final int PROMPT_BUDGET = 3600;

  static final long DEFAULT_POLL_MS = 400L;
  /**
   * With the default interval, 1500 polls allow about 1500 × 400 ms = 600 s of sleeping before
   * reply gives up.
   */
  static final int DEFAULT_MAX_POLLS = 1500;

  private final GuestClient client;
  private final String modelId;
  private final String sessionToken;
  private final String manual;
  /**
   * Turns answered by this instance, in order; only reply adds to them.
   */
  private final List<GuestChat.Turn> exchanges = new ArrayList<>();
  private final List<GuestChat.Turn> priorTurns;

  private long pollMs = DEFAULT_POLL_MS;
  private int maxPolls = DEFAULT_MAX_POLLS;

  public HostedAgentModel(GuestClient client, String modelId, String sessionToken, String manual,
      List<GuestChat.Turn> turns) {
    this.client = client;
    this.modelId = modelId;
    this.sessionToken = sessionToken;
    this.manual = manual;
    this.priorTurns = turns != null ? new ArrayList<>(turns) : new ArrayList<GuestChat.Turn>();
  }

  void setPolling(long pollMs, int maxPolls) {
    this.pollMs = pollMs;
    this.maxPolls = maxPolls;
  }

  static String buildPrompt(String manual, List<GuestChat.Turn> turns, String message) {
    StringBuilder head = new StringBuilder();
    if (manual != null && manual.trim().length() > 0) {
      head.append(manual.trim()).append("\n\n");
    }
    int budget = PROMPT_BUDGET - head.length();
    List<GuestChat.Turn> kept = turns != null ? new ArrayList<>(turns) : new ArrayList<GuestChat.Turn>();
    String body = transcript(kept, message);
    // Drop the oldest turns until the transcript fits the budget.
    while (body.length() > budget && !kept.isEmpty()) {
      kept.remove(0);
      body = transcript(kept, message);
    }
    // If the manual and the new message alone exceed the budget, every turn is removed and the
    // over-long prompt is still returned.
    return head.toString() + body;
  }

  private static String transcript(List<GuestChat.Turn> turns, String message) {
    StringBuilder ls = new StringBuilder();
    for (GuestChat.Turn t : turns) {
      ls.append("User: ").append(t.user).append("\nAssistant: ").append(t.model).append('\n');
    }
    // Example: one turn (hi, hello) and message ok give "User: hi\nAssistant: hello\nUser:
    // ok\nAssistant:", ending on an open Assistant cue.
    ls.append("User: ").append(message).append("\nAssistant:");
    return ls.toString();
  }

  @Override public String reply(String message) throws Exception {
    // Prior turns come before this instance's own exchanges, so the oldest prior turns are the
    // first that buildPrompt drops.
    List<GuestChat.Turn> all = new ArrayList<>(priorTurns);
    all.addAll(exchanges);
    String prompt = buildPrompt(manual, all, message);

    GuestClient.RequestResult req = client.request(modelId, prompt, sessionToken);
    if (req.isError()) {
      throw new Exception(req.message != null && !req.message.isEmpty()
          ? req.message : "The relay could not take the request (" + req.error + ").");
    }

    int polls = 0;
    while (true) {
      GuestClient.JobStatus js = null;
      // A failed status lookup is ignored and counts as an ordinary poll, so transient errors only
      // spend the poll allowance.
      try { js = client.job(req.jobId); } catch (GuestClient.GuestException ignored) { }
      if (js != null) {
        if (js.isDone()) {
          exchanges.add(new GuestChat.Turn(message, js.text));
          return js.text;
        }
        if (js.isError()) {
          // An error status that still carries text is treated as a reply: the text is returned
          // and recorded like a finished job.
          if (js.text.isEmpty()) {
            throw new Exception(js.error != null && !js.error.isEmpty() ? js.error
                : "Something went wrong on the host.");
          }
          exchanges.add(new GuestChat.Turn(message, js.text));
          return js.text;
        }
      }
      // The count is checked before sleeping, so the last poll is not followed by a wasted wait.
      if (++polls >= maxPolls) throw new Exception("The host stopped answering.");
      try { Thread.sleep(pollMs); }
      catch (InterruptedException ie) {
        // Restores the interrupt flag before turning the interruption into an ordinary Exception.
        Thread.currentThread().interrupt();
        throw new Exception("Interrupted while waiting for the host.");
      }
    }
  }
}
