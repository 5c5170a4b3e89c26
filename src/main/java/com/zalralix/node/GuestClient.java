package com.zalralix.node;

import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the coordinator's relay, which passes a prompt to a node hosting the model and holds
 * the answer as a job.
 *
 * <ul>
 *   <li>POST {base}/relay/request, body {"model", "prompt"}: {"job_id"} on success, else an error
 *       status with {"error": code, "message": text}.</li>
 *   <li>GET {base}/relay/job/{id}: {"status": "queued" | "running" | "done" | "error", "text",
 *       "error"}.</li>
 * </ul>
 * Both go through AccountClient's transport, with the account's session token.
 */
public class GuestClient {

    /** A poll that got no usable reply; the job may still finish. */
    public static class GuestException extends Exception {
        public GuestException(String message) {
            super(message);
        }
    }

    /** The relay's answer to a request: a job id, or an error code with an optional message. */
    public static class RequestResult {
        public final String jobId;
        public final String error;
        public final String message;

        RequestResult(String jobId, String error, String message) {
            this.jobId = jobId;
            this.error = error;
            this.message = message;
        }

        public boolean isError() {
            return error != null || jobId == null;
        }
    }

    /** One poll of a job. */
    public static class JobStatus {
        public final String status;
        /** The model's answer so far; never null. */
        public final String text;
        public final String error;

        JobStatus(String status, String text, String error) {
            this.status = status;
            this.text = text != null ? text : "";
            this.error = error;
        }

        public boolean isDone() {
            return "done".equals(status);
        }

        public boolean isError() {
            return "error".equals(status);
        }
    }

    private final String base;
    private final AccountClient.Transport transport = new AccountClient.HttpTransport();
    /** The token of the last request, sent with the polls of its job. */
    private volatile String sessionToken;

    public GuestClient(String coordinatorBase) {
        String b = coordinatorBase;
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        this.base = b;
    }

    /** Asks the relay to run {@code prompt} on {@code modelId}. Failures come back as an error. */
    public RequestResult request(String modelId, String prompt, String sessionToken) {
        this.sessionToken = sessionToken;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", modelId);
        body.put("prompt", prompt);
        AccountClient.Resp r;
        try {
            r = transport.exchange("POST", base + "/relay/request", MiniJson.write(body), sessionToken);
        } catch (Exception e) {
            return new RequestResult(null, "unreachable",
                    "Could not reach the coordinator: " + e.getMessage());
        }
        String error = MiniJson.str(r.body, "error");
        String message = MiniJson.str(r.body, "message");
        if (r.code < 200 || r.code >= 300) {
            return new RequestResult(null, error != null ? error : "HTTP " + r.code, message);
        }
        String jobId = MiniJson.str(r.body, "job_id");
        if (jobId == null) {
            return new RequestResult(null, error != null ? error : "no job",
                    message != null ? message : "The relay's reply carried no job.");
        }
        return new RequestResult(jobId, null, null);
    }

    /**
     * The job's current state. A refusal (4xx) is an error status, since the job will not appear;
     * no reply, a server error or an unreadable reply throws.
     */
    public JobStatus job(String jobId) throws GuestException {
        AccountClient.Resp r;
        try {
            r = transport.exchange("GET", base + "/relay/job/" + URLEncoder.encode(jobId, "UTF-8"),
                    null, sessionToken);
        } catch (Exception e) {
            throw new GuestException("Could not reach the coordinator: " + e.getMessage());
        }
        String error = MiniJson.str(r.body, "error");
        if (r.code >= 400 && r.code < 500) {
            return new JobStatus("error", null, error != null ? error : "HTTP " + r.code);
        }
        if (r.code < 200 || r.code >= 300) {
            throw new GuestException(error != null ? error : "The coordinator returned HTTP " + r.code + ".");
        }
        if (r.body == null) throw new GuestException("The coordinator sent an unreadable reply.");
        return new JobStatus(MiniJson.str(r.body, "status"), MiniJson.str(r.body, "text"), error);
    }
}
