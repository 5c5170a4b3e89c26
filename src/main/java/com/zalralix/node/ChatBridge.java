/*
 * Wraps a native chat engine behind an opaque long handle loaded from two JNI libraries. create
 * builds the engine from a GGUF model path and sampling settings; send streams reply pieces to a
 * listener; stop, reset, the tool manual and adapters act on the same handle. close frees it and
 * sets the handle to 0, after which those calls do nothing. Native errors come back through a
 * one-element String array the native side fills.
 */
package com.zalralix.node;

import android.content.SharedPreferences;

import java.io.File;

public class ChatBridge {

    static {
        // Both libraries load once, when the class is first initialized, in this order.
        System.loadLibrary("osm_trainer");
        System.loadLibrary("osm_jni");
    }

    public interface TokenListener {

        /**
         * The return value goes to native code; ChatBridgeModel returns true for every piece.
         */
        boolean onToken(String piece);
    }

    /**
     * Zero means closed; every instance method checks it before calling native code.
     */
    private long handle;

    private ChatBridge(long handle) {
        this.handle = handle;
    }

    public static ChatBridge create(String ggufPath, int nThreads, int nCtx) throws Exception {
        // Defaults: temperature 0.7, top-p 0.8, top-k 20, presence penalty 0, repeat penalty 1.05,
        // and no GPU layers.
        return create(ggufPath, nThreads, nCtx, 0.7f, 0.8f, 20, 0.0f, 1.05f);
    }

    public static ChatBridge create(String ggufPath, int nThreads, int nCtx,
            float temp, float topP, int topK, float presencePenalty,
            float repeatPenalty) throws Exception {
        return create(ggufPath, nThreads, nCtx, temp, topP, topK, presencePenalty,
                repeatPenalty, 0);
    }

    /**
     * Negative gpuLayers are clamped to 0; a returned handle of 0 means failure, reported with
     * err[0] or "unknown error".
     */
    public static ChatBridge create(String ggufPath, int nThreads, int nCtx,
            float temp, float topP, int topK, float presencePenalty,
            float repeatPenalty, int gpuLayers) throws Exception {
        String[] err = new String[1];
        long h = nativeChatCreate(ggufPath, nThreads, nCtx, temp, topP, topK,
                presencePenalty, repeatPenalty, Math.max(0, gpuLayers), err);
        if (h == 0) {
            throw new Exception("chat create failed: " + (err[0] != null ? err[0] : "unknown error"));
        }
        return new ChatBridge(h);
    }

    /**
     * Reads the GPU share from the "contribution_gpu_pct" preference, default 0, and the model's
     * block count from its GGUF metadata, -1 when there is no model, and lets
     * Contribution.gpuLayers decide.
     */
    public static int gpuLayersFor(SharedPreferences prefs, File model) {
        int pct = prefs != null ? prefs.getInt("contribution_gpu_pct", 0) : 0;
        int total = model != null ? GgufMeta.readBlockCount(model) : -1;
        return Contribution.gpuLayers(pct, total);
    }

    /**
     * A code of -1 throws with the native message; any other code is returned as is.
     */
    public int send(String message, TokenListener listener) throws Exception {
        String[] err = new String[1];
        int rc = nativeChatSend(handle, message, listener, err);
        if (rc == -1) {
            throw new Exception(err[0] != null ? err[0] : "chat error");
        }
        return rc;
    }

    public void requestStop() {
        long h = handle;
        if (h != 0) {
            nativeChatStop(h);
        }
    }

    public void reset() {
        long h = handle;
        if (h != 0) {
            nativeChatReset(h);
        }
    }

    public void setToolManual(String manual) {
        long h = handle;
        if (h != 0) {
            nativeChatSetToolManual(h, manual);
        }
    }

    /**
     * On a closed bridge this returns quietly; a nonzero native result throws.
     */
    public void applyAdapter(String path) throws Exception {
        long h = handle;
        if (h == 0) {
            return;
        }
        String[] err = new String[1];

        if (nativeChatApplyAdapter(h, path, err) != 0) {
            throw new Exception(err[0] != null ? err[0] : "adapter error");
        }
    }

    /**
     * Safe to call twice, because the handle is zeroed after the first destroy.
     */
    public void close() {
        long h = handle;
        if (h != 0) {
            nativeChatDestroy(h);
            handle = 0;
        }
    }

    private static native long nativeChatCreate(String ggufPath, int nThreads, int nCtx,
            float temp, float topP, int topK, float presencePenalty,
            float repeatPenalty, int gpuLayers, String[] errOut);

    private static native int nativeChatSend(long handle, String message,
            TokenListener listener, String[] errOut);

    private static native void nativeChatStop(long handle);

    private static native void nativeChatReset(long handle);

    private static native void nativeChatSetToolManual(long handle, String manual);

    private static native void nativeChatDestroy(long handle);

    private static native int nativeChatApplyAdapter(long handle, String adapterPath,
            String[] errOut);
}
