/*
 * Drives HostedModelsActivity under Robolectric through its on-screen labels, with the web, GitHub
 * and pool-chat backends replaced by in-process fakes. The web and GitHub fakes are put into the
 * activity's static webTools and gitHub fields in setUp and cleared in tearDown. Pool chat goes to
 * a Relay, a local HTTP server whose address is written into the shared preferences as the
 * coordinator before the activity opens. The helpers build on each other: open starts the
 * activity, withTinyModel imports a generated GGUF file, and withPoolModel starts the relay and
 * picks a pool model. Assertions read the screen text, the relay's recorded prompts, FakeGitHub's
 * call log and files on disk.
 */
package com.zalralix.node;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The model library, local and pool chat, chat tools, the folder bar and the files view, through
 * HostedModelsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class HostedModelsActivityTest {

    /**
     * Gives each test a fresh directory for the model files, text files and workspace folder it
     * creates, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** A search engine answering one result, and the page it points at. */
    static class FakeWeb extends WebTools {
        /**
         * Answers every search URL with the same page, which holds one result link titled "Paris"
         * and one snippet, so the top result is the same whatever the query.
         */
        @Override Resp httpGet(String url) {
            Resp r = new Resp();
            r.code = 200;
            r.body = "<a class=\"result__a\" href=\"https://203.0.113.7/paris\">Paris</a>"
                    + "<a class=\"result__snippet\" href=\"#\">The capital</a>";
            return r;
        }
        /**
         * Answers every page fetch with one fixed paragraph, which the search test expects to
         * appear in the next prompt after the opened top result.
         */
        @Override Resp httpGetRaw(String url) {
            Resp r = new Resp();
            r.code = 200;
            r.body = "<html><body><p>Paris is the capital of France.</p></body></html>";
            return r;
        }
    }

    /** api.github.com: a repo "o/r" whose branch main exists and whose files are new. */
    static class FakeGitHub extends GitHubClient {
        /**
         * Each request as "METHOD url", kept in a synchronized list so the test can read it while
         * requests are added from any thread.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Builds the client with a fixed token.
         */
        FakeGitHub() { super("tok"); }
        /**
         * Picks a reply by testing the URL in order: branch refs, then any PUT, then README.md,
         * then other contents paths as 404, then anything else as the repo itself. The order
         * matters: the push's PUT to /contents/a.txt must match the PUT branch before the contents
         * branch would turn it into a 404, while a read of gone.md falls through to that 404.
         */
        @Override Resp req(String method, String url, Map<String, Object> body) {
            calls.add(method + " " + url);
            Resp r = new Resp();
            r.code = 200;
            if (url.contains("/git/ref/heads/")) r.body = "{\"object\":{\"sha\":\"abc\"}}";
            else if (method.equals("PUT")) { r.code = 201; r.body = "{\"commit\":{\"sha\":\"1234567890\"}}"; }
            else if (url.endsWith("README.md")) r.body = "{\"type\":\"file\",\"content\":\"aGk=\"}";
            else if (url.contains("/contents/")) { r.code = 404; r.body = "{}"; }
            else r.body = "{\"full_name\":\"o/r\",\"default_branch\":\"main\"}";
            return r;
        }
    }

    /** The coordinator's relay: answers each job from the script (the last line repeats), else echoes. */
    static class Relay implements HttpHandler {
        final HttpServer server;
        /**
         * Scripted replies; while more than one is left each job takes the head, and the last one
         * is then repeated for every further job.
         */
        final Deque<String> script = new ArrayDeque<>();
        /**
         * Every prompt received, in order; a prompt's index plus one is its job number.
         */
        final List<String> prompts = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Reply text per job id ("j1", "j2", ...), filled when a job is created and read when it
         * is polled.
         */
        final Map<String, String> answers = new HashMap<>();
        /**
         * Session header and model of the latest request, checked by the pool chat test.
         */
        String token, model;

        /**
         * Binds to loopback on port 0 so the system picks a free port, and serves only paths under
         * /relay/; base() reports the port that was chosen.
         */
        Relay(String... replies) throws IOException {
            Collections.addAll(script, replies);
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/relay/", this);
            server.start();
        }

        String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

        /**
         * Handles both calls of a job: POST /relay/request records the prompt and returns a job
         * id, and any other path is taken as /relay/job/<id> and answered as done with the stored
         * reply. Synchronized so the prompt count, the job id and the answers map stay consistent
         * if requests overlap.
         */
        @Override public synchronized void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            Map<String, Object> out = new HashMap<>();
            if (path.equals("/relay/request")) {
                Map<String, Object> in = MiniJson.parseObject(new String(readAll(ex), StandardCharsets.UTF_8));
                String prompt = MiniJson.str(in, "prompt");
                prompts.add(prompt);
                token = ex.getRequestHeaders().getFirst("X-OSM-Session");
                model = MiniJson.str(in, "model");
                // Takes the text between the last "User: " and the last "\nAssistant:"; for "User:
                // Hi there\nAssistant: echo: Hi there\nUser: And again\nAssistant:" that is "And
                // again".
                String last = prompt.substring(prompt.lastIndexOf("User: ") + 6, prompt.lastIndexOf("\nAssistant:"));
                // An empty script echoes the last user message; with two or more replies left the
                // head is removed, and with one left it is only peeked so it repeats.
                String reply = script.isEmpty() ? "echo: " + last : script.size() > 1 ? script.poll() : script.peek();
                // The job id is the prompt count after adding, so the first job is "j1"; the same
                // id is returned below and later looked up when the job is polled.
                answers.put("j" + prompts.size(), reply);
                out.put("job_id", "j" + prompts.size());
            } else {
                out.put("status", "done");
                // Strips "/relay/job/" to get the id; an id that was never issued gives a null
                // text.
                out.put("text", answers.get(path.substring("/relay/job/".length())));
            }
            byte[] body = MiniJson.write(out).getBytes(StandardCharsets.UTF_8);
            // Sends the exact byte count of the UTF-8 body as the length, so the client reads the
            // whole JSON.
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }

        private static byte[] readAll(HttpExchange ex) throws IOException {
            return ex.getRequestBody().readAllBytes();
        }
    }

    private SharedPreferences prefs;
    private Relay relay;
    private final FakeGitHub gh = new FakeGitHub();
    private ActivityController<HostedModelsActivity> controller;

    /**
     * Clears the "osm_node" preferences so no coordinator, session or chosen model carries over
     * between tests, injects the fakes, and resets the permission mode to ASK and the last agent
     * action.
     */
    @Before public void setUp() {
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("osm_node", 0);
        prefs.edit().clear().apply();
        HostedModelsActivity.webTools = new FakeWeb();
        HostedModelsActivity.gitHub = gh;
        Permissions.setMode(Permissions.Mode.ASK);
        LastAgentAction.clearForTest();
    }

    /**
     * Destroys the activity before stopping the relay, then clears the static fakes so later tests
     * start without them.
     */
    @After public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        if (relay != null) relay.server.stop(0);
        HostedModelsActivity.webTools = null;
        HostedModelsActivity.gitHub = null;
    }

    private HostedModelsActivity open() {
        // setup() runs create, start and resume, so the screen is built before the helper returns.
        controller = Robolectric.buildActivity(HostedModelsActivity.class).setup();
        return controller.get();
    }

    /**
     * Types into the field labelled "Message" and presses Send; callers settle or wait afterwards
     * for the reply.
     */
    private void say(HostedModelsActivity a, String message) {
        Screens.typeInto(a, "Message", message);
        Screens.click(a, "Send");
    }

    /**
     * Writes 25 bytes: the GGUF magic, a little-endian version field of 3, zeros, and a last byte
     * equal to the name's length. That last byte gives differently named files different contents:
     * "m.gguf" ends in 6 and "other.gguf" in 10, which the hash mismatch check below relies on.
     */
    private File tinyGguf(String name) throws IOException {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), new byte[] {'G', 'G', 'U', 'F', 3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, (byte) name.length()});
        return f;
    }

    /**
     * Fills the path and name fields and imports; settle lets the import finish before the caller
     * checks the screen.
     */
    private void importTiny(HostedModelsActivity a, String file, String name) throws Exception {
        Screens.typeInto(a, "File path on this phone", tinyGguf(file).getPath());
        Screens.typeInto(a, "Name for the imported model (optional)", name);
        Screens.click(a, "Import from file");
        Screens.settle(a);
    }

    private HostedModelsActivity withTinyModel() throws Exception {
        HostedModelsActivity a = open();
        importTiny(a, "tiny.gguf", "Tiny");
        return a;
    }

    /**
     * Starts a relay with the given replies and stores its address, with a trailing slash, as the
     * coordinator, plus session token "tok-1", before the activity opens; the relay later sees
     * that token in its X-OSM-Session header.
     */
    private HostedModelsActivity withPoolModel(String... replies) throws Exception {
        relay = new Relay(replies);
        prefs.edit().putString("coordinator", relay.base() + "/").putString("session_token", "tok-1").apply();
        HostedModelsActivity a = open();
        Screens.typeInto(a, "Pool model id", "pool-model");
        Screens.click(a, "Use pool model");
        return a;
    }

    /**
     * Covers importing, switching, a per-model tool switch surviving destroy and reopen, refusing
     * a non-GGUF file, and deleting the active model, after which Tiny is in use again.
     */
    @Test public void importByFileChooseSwitchAndDelete() throws Exception {
        HostedModelsActivity a = withTinyModel();   // the only model on the phone: used at once
        assertTrue(Screens.texts(a).contains("Imported Tiny."));
        assertTrue(Screens.texts(a).contains("Tiny \u00b7 in use\nCustom model \u2014 Imported from a file on this phone"));
        importTiny(a, "tiny-two.gguf", "Tiny Two");
        Screens.click(a, "Use Tiny Two");
        ModelStore store = new ModelStore(a);
        assertTrue(Screens.texts(a).contains("Chatting with Tiny Two on this phone."));
        // Tiny Two is the second custom entry, so its id must be the stored chat model preference.
        assertEquals(store.customEntries().get(1).id, store.chatModelPref());

        Screens.click(a, "Web search");   // the model's switch, kept across a restart
        controller.pause().stop().destroy();
        // Reopening builds a new activity, so the switch states shown must come from storage.
        a = open();
        assertTrue(Screens.texts(a).contains("Tools for Tiny Two"));
        assertTrue(((android.widget.Switch) Screens.find(Screens.root(a), "Web search")).isChecked());
        assertFalse(((android.widget.Switch) Screens.find(Screens.root(a), "GitHub")).isChecked());

        // A text file lacks the GGUF header, so the import is refused; the count of one after
        // deleting Tiny Two shows it added no entry.
        File text = tmp.newFile("notes.txt");
        Files.write(text.toPath(), "hello".getBytes(StandardCharsets.UTF_8));
        Screens.typeInto(a, "File path on this phone", text.getPath());
        Screens.click(a, "Import from file");
        Screens.settle(a);
        assertTrue(Screens.texts(a).contains("Import failed: That file isn't a GGUF model - nothing was added."));

        Screens.click(a, "Delete Tiny Two");
        Screens.settle(a);
        assertTrue(Screens.texts(a).contains("Deleted Tiny Two."));
        assertTrue(Screens.texts(a).contains("Tiny \u00b7 in use"));
        assertEquals(1, store.customEntries().size());
    }

    /**
     * Plain chat echoes the message; once Web search is on, the echoed call is run instead of
     * shown, its top result opened automatically and listed as a source.
     */
    @Test public void localChatEchoesAndRunsAToolCallFromTheReply() throws Exception {
        HostedModelsActivity a = withTinyModel();
        say(a, "hello from the phone");
        Screens.settle(a);
        assertTrue(Screens.texts(a).contains("You: hello from the phone\nModel: hello from the phone\n"));

        Screens.click(a, "Web search");
        say(a, "search(\"Paris\")");   // the stand-in echoes it back: a bare tool call
        Screens.settle(a);
        String s = Screens.texts(a);
        assertTrue(s, s.contains("\u00b7 Searched the web: Paris\nModel: [Tool result \u2014 search \"Paris\"]"));
        assertTrue(s, s.contains("Top result opened automatically \u2014 https://203.0.113.7/paris"));
        assertTrue(s, s.contains("\n\nSources:\n1. Paris \u2014 https://203.0.113.7/paris"));

        // New chat must leave no "You: " line on screen.
        Screens.click(a, "New chat");
        Screens.settle(a);
        assertFalse(Screens.texts(a).contains("You: "));
    }

    /**
     * The second prompt holds the whole conversation so far and ends with an open "Assistant:" for
     * the relay to fill; the relay also sees the stored token and the chosen model.
     */
    @Test public void poolChatCarriesTheConversation() throws Exception {
        HostedModelsActivity a = withPoolModel();
        assertTrue(Screens.texts(a).contains("Chatting with pool-model in the pool."));
        say(a, "Hi there");
        Screens.settle(a);
        say(a, "And again");
        Screens.settle(a);
        assertTrue(Screens.texts(a).contains("Model: echo: Hi there\n"));
        assertTrue(Screens.texts(a).contains("Model: echo: And again\n"));
        assertEquals("User: Hi there\nAssistant: echo: Hi there\nUser: And again\nAssistant:", relay.prompts.get(1));
        assertEquals("tok-1", relay.token);
        assertEquals("pool-model", relay.model);
    }

    /**
     * Each scripted reply answers one prompt, so p.get(n) is the prompt sent after reply n. An
     * off-topic search is refused, a bare search runs and opens the top result, browse is refused
     * because only Web search and the two GitHub switches are on, the first push is declined and
     * the second approved, and the last reply becomes the answer.
     */
    @Test public void searchRefusalsAndAGitHubPushDeclinedThenApproved() throws Exception {
        String push = "TOOL: github_push(\"o/r\", \"a.txt\", \"main\", \"add a\", \"hello\")";
        HostedModelsActivity a = withPoolModel("TOOL: search(\"banana bread\")", "search(\"capital of France\")",
                "TOOL: browse(\"https://203.0.113.7/paris\")", push, push, "Paris is the capital of France.");
        Screens.click(a, "Web search");
        Screens.click(a, "GitHub");
        Screens.click(a, "GitHub write (push, pull request)");
        say(a, "What is the capital of France?");
        Screens.waitFor(a, "Decline");
        assertTrue(Screens.texts(a).contains("Push a file to GitHub repo \"o/r\", path \"a.txt\", branch \"main\""));
        Screens.click(a, "Decline");
        Screens.waitFor(a, "Approve");
        // Both pushes waited for the user, so nothing has reached FakeGitHub before Approve.
        assertEquals(0, gh.calls.size());
        Screens.click(a, "Approve");
        Screens.settle(a);

        List<String> p = relay.prompts;
        // The first prompt lists only the tools whose switches are on.
        assertTrue(p.get(0).contains("TOOL: search(") && p.get(0).contains("TOOL: github_push("));
        assertFalse(p.get(0).contains("TOOL: browse("));
        assertTrue(p.get(1).contains("does not match the user's question"));
        assertTrue(p.get(2).contains("[Top result opened automatically \u2014 https://203.0.113.7/paris]\nParis is the capital of France."));
        assertTrue(p.get(3).contains("the web browsing tool is turned off for this model"));
        assertTrue(p.get(4).contains("the user declined this change (GitHub push: o/r/a.txt \u2192 main)"));
        // The commit sha from the PUT reply, "1234567890", is shown cut to its first seven
        // characters.
        assertTrue(p.get(5).contains("Created a.txt in o/r on branch main (commit 1234567)"));
        assertTrue(gh.calls.contains("PUT /repos/o/r/contents/a.txt"));
        String s = Screens.texts(a);
        assertTrue(s, s.contains("\u00b7 Couldn't open 203.0.113.7 \u2014 the web browsing tool is turned off"));
        assertTrue(s, s.contains("\u00b7 GitHub push: o/r/a.txt \u2192 main\n"));
        assertTrue(s, s.contains("Model: Paris is the capital of France.\n\nSources:\n1. Paris \u2014 https://203.0.113.7/paris\n"));
    }

    /**
     * The fifth reply, a github_repo call, repeats until the step limit stops the loop, so the
     * relay receives exactly MAX_TOOL_STEPS prompts. Prompt 3 follows the README read: prompt 0 is
     * the question, then one prompt after each of the broken call, the refused private address and
     * the read.
     */
    @Test public void toolLoop_brokenCallPrivateAddressGitHubReadAndStepLimit() throws Exception {
        HostedModelsActivity a = withPoolModel("TOOL: search(\"unterminated", "TOOL: browse(\"http://192.168.0.1/admin\")",
                "github_read(\"o/r\", \"README.md\")", "TOOL: github_read(\"o/r\", \"gone.md\")",
                "TOOL: github_repo(\"o/r\")");
        Screens.click(a, "Web browse");
        Screens.click(a, "GitHub");
        say(a, "look around");
        Screens.settle(a);
        String s = Screens.texts(a);
        assertTrue(s, s.contains("\u00b7 Broken tool call sent back to mend: unterminated string argument\n"));
        assertTrue(s, s.contains("\u00b7 Couldn't open 192.168.0.1 \u2014 that address is on a private/local network"));
        assertTrue(s, s.contains("\u00b7 GitHub read: o/r/README.md\n"));
        assertTrue(relay.prompts.get(3).contains("File o/r/README.md:\nhi"));
        assertTrue(s, s.contains("\u00b7 GitHub failed \u2014 GitHub error (HTTP 404)"));
        assertTrue(s, s.contains("Model: Stopped: the model kept calling tools without giving an answer."));
        assertEquals(HostedModelsActivity.MAX_TOOL_STEPS, relay.prompts.size());
    }

    /**
     * A workspace holding a file that contains a zero byte is connected in the default Ask mode;
     * an echoed write is denied and leaves no file, then allowed, and the files view then opens
     * and saves the written file.
     */
    @Test public void folderBarAgentApprovalsAndTheFilesView() throws Exception {
        HostedModelsActivity a = withTinyModel();
        assertTrue(Screens.texts(a).contains("No folder selected"));
        File ws = tmp.newFolder("proj");
        Files.write(new File(ws, "blob.bin").toPath(), new byte[] {1, 0, 2});
        Screens.typeInto(a, "Folder path", ws.getPath());
        Screens.click(a, "Connect folder");
        assertTrue(Screens.texts(a).contains("proj\n"));
        assertTrue(((android.widget.RadioButton) Screens.find(Screens.root(a), "Ask before changes")).isChecked());

        say(a, "TOOL: write_file(\"notes.txt\", \"hello\")");   // echoed: the agent's own call
        Screens.waitFor(a, "Allow writing notes.txt?");
        Screens.click(a, "Deny");
        Screens.settle(a);
        assertTrue(Screens.texts(a).contains("\u00b7 Denied: writing notes.txt\n"));
        assertFalse(new File(ws, "notes.txt").exists());
        say(a, "TOOL: write_file(\"notes.txt\", \"hello\")");
        Screens.waitFor(a, "Allow writing notes.txt?");
        Screens.click(a, "Allow");
        Screens.settle(a);
        // "hello" is 5 characters, matching the reported count.
        assertTrue(Screens.texts(a).contains("Model: Wrote notes.txt (5 chars)."));
        assertTrue(Screens.texts(a).contains("Last change: write_file \u00b7 notes.txt"));

        Screens.click(a, "blob.bin");
        assertTrue(Screens.texts(a).contains("binary file, not editable as text: blob.bin"));
        Screens.click(a, "notes.txt");
        assertEquals("hello", Screens.field(a, "File text").getText().toString());
        Screens.typeInto(a, "File text", "hello, edited");
        Screens.click(a, "Save file");
        assertTrue(Screens.texts(a).contains("Saved notes.txt."));
        assertEquals("hello, edited", new String(Files.readAllBytes(new File(ws, "notes.txt").toPath()), StandardCharsets.UTF_8));

        // Disconnecting also removes the files view, so its Refresh files button is gone.
        Screens.click(a, "Disconnect folder");
        assertTrue(Screens.texts(a).contains("No folder selected"));
        assertFalse(Screens.texts(a).contains("Refresh files"));
    }

    /** ModelStore's custom-model error paths, against a local file server. */
    @Test public void modelStore_customModelErrorPaths() throws Exception {
        // Request path to bytes; the handler reads it on each request, so later puts change what
        // is served.
        final Map<String, byte[]> files = new HashMap<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException {
                byte[] b = files.get(ex.getRequestURI().getPath());
                // A missing path gets 404 with length -1, which HttpServer sends as no body; a
                // known one gets 200 and its exact length.
                ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
                if (b != null) try (OutputStream os = ex.getResponseBody()) { os.write(b); }
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ModelStore store = new ModelStore(RuntimeEnvironment.getApplication());
        // An HTML page under a .gguf name checks that content, not the file name, decides whether
        // it is a model.
        files.put("/page.gguf", "<html>".getBytes(StandardCharsets.UTF_8));
        files.put("/m.gguf", Files.readAllBytes(tinyGguf("m.gguf").toPath()));
        try {
            assertFails("That download isn't a GGUF model - nothing was added.",
                    () -> store.importCustomDownload(base + "/page.gguf", "page.gguf", "Page", "url", null));
            assertFails("HTTP 404 for " + base + "/none.gguf",
                    () -> store.importCustomDownload(base + "/none.gguf", "none.gguf", "None", "url", null));
            assertFails("Download cancelled - nothing was added.",
                    () -> store.importCustomDownload(base + "/m.gguf", "m.gguf", "M", "url", (d, t) -> {
                        throw new ModelStore.DownloadCancelled(); }));
            // None of the three failed downloads left an entry.
            assertTrue(store.customEntries().isEmpty());

            ModelStore.ChatModel m = store.importCustomDownload(base + "/m.gguf", "m.gguf", "M", "url", null);
            // Importing the same bytes again under another file and name returns the existing
            // model's id and adds no entry.
            assertEquals(m.id, store.importCustomDownload(base + "/m.gguf", "m2.gguf", "M2", "url", null).id);
            assertEquals(1, store.customEntries().size());
            // With the local file deleted and the URL now serving different bytes, ensureChatModel
            // must fail with a hash mismatch.
            files.put("/m.gguf", Files.readAllBytes(tinyGguf("other.gguf").toPath()));
            store.chatModelFile(m).delete();
            assertFails("model hash mismatch for M", () -> store.ensureChatModel(m, null));

            // A model imported by copy fails with a missing-file message instead, and can still be
            // deleted from the store.
            ModelStore.ChatModel copy = store.importCustomCopy(tinyGguf("copy.gguf"), "copy.gguf", "C", "file");
            store.chatModelFile(copy).delete();
            assertFails("This custom model's file is missing - import it again to use it.",
                    () -> store.ensureChatModel(copy, null));
            store.deleteChatModel(copy);
            assertNull(store.chatModelById(copy.id));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so store calls can be passed as
     * lambdas.
     */
    interface Call { void run() throws Exception; }

    /**
     * Passes when the call throws an Exception whose message starts with the given text. The
     * fail() inside the try throws AssertionError, an Error rather than an Exception, so it
     * escapes the catch and the test fails when nothing was thrown.
     */
    private static void assertFails(String start, Call c) {
        try {
            c.run();
            fail("no error, wanted " + start);
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(start));
        }
    }
}
