/*
 * Stand-in for the chat engine behind ChatBridge (libosm_jni.so): no model runs here. It opens only
 * GGUF files (checked by their magic), and each send answers with the next reply from the file
 * named by the OSM_REPLY_FILE environment variable (replies separated by a line "----", each taken
 * out of the file as it is used), else echoes the message. The answer is streamed word by word to
 * the TokenListener, which can stop it; nativeChatStop stops it too.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    volatile int stop;
    char *manual;
} Session;

static void set_err(JNIEnv *env, jobjectArray err, const char *msg) {
    if (err != NULL && (*env)->GetArrayLength(env, err) > 0) {
        (*env)->SetObjectArrayElement(env, err, 0, (*env)->NewStringUTF(env, msg));
    }
}

static char *read_file(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *buf = malloc(*len + 1);
    if (fread(buf, 1, *len, f) != (size_t) *len) *len = 0;
    buf[*len] = 0;
    fclose(f);
    return buf;
}

/* Takes the first reply out of the reply file; NULL when there is none. */
static char *next_reply(void) {
    const char *path = getenv("OSM_REPLY_FILE");
    if (path == NULL || *path == 0) return NULL;
    long len = 0;
    char *all = read_file(path, &len);
    if (all == NULL) return NULL;
    char *sep = strstr(all, "\n----\n");
    char *rest = NULL;
    if (sep != NULL) { *sep = 0; rest = sep + 6; }
    else if (len >= 5 && strcmp(all + len - 5, "\n----") == 0) { all[len - 5] = 0; rest = all + len; }
    FILE *f = fopen(path, "wb");
    if (f) { if (rest) fputs(rest, f); fclose(f); }
    size_t n = strlen(all);
    while (n > 0 && (all[n - 1] == '\n' || all[n - 1] == '\r')) all[--n] = 0;
    if (n == 0) { free(all); return NULL; }
    char *reply = strdup(all);
    free(all);
    return reply;
}

JNIEXPORT jlong JNICALL Java_com_zalralix_node_ChatBridge_nativeChatCreate(JNIEnv *env, jclass cls,
        jstring path, jint threads, jint ctx, jfloat temp, jfloat topP, jint topK,
        jfloat presence, jfloat repeat, jint gpuLayers, jobjectArray err) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    char magic[4] = {0};
    int ok = f != NULL && fread(magic, 1, 4, f) == 4 && memcmp(magic, "GGUF", 4) == 0;
    if (f) fclose(f);
    if (!ok) {
        char msg[512];
        snprintf(msg, sizeof msg, f ? "not a GGUF model: %s" : "cannot open model: %s", p);
        (*env)->ReleaseStringUTFChars(env, path, p);
        set_err(env, err, msg);
        return 0;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    Session *s = calloc(1, sizeof(Session));
    return (jlong) (intptr_t) s;
}

JNIEXPORT jint JNICALL Java_com_zalralix_node_ChatBridge_nativeChatSend(JNIEnv *env, jclass cls,
        jlong handle, jstring message, jobject listener, jobjectArray err) {
    Session *s = (Session *) (intptr_t) handle;
    if (s == NULL) { set_err(env, err, "chat session closed"); return -1; }
    s->stop = 0;
    char *reply = next_reply();
    if (reply == NULL) {
        const char *m = (*env)->GetStringUTFChars(env, message, NULL);
        reply = strdup(m);
        (*env)->ReleaseStringUTFChars(env, message, m);
    }
    jmethodID onToken = NULL;
    if (listener != NULL) {
        jclass lc = (*env)->GetObjectClass(env, listener);
        onToken = (*env)->GetMethodID(env, lc, "onToken", "(Ljava/lang/String;)Z");
    }
    int pieces = 0;
    char *start = reply;
    while (*start && !s->stop) {
        char *end = start;
        while (*end && *end != ' ' && *end != '\n') end++;
        if (*end) end++;
        char saved = *end;
        *end = 0;
        if (onToken != NULL) {
            jboolean more = (*env)->CallBooleanMethod(env, listener, onToken, (*env)->NewStringUTF(env, start));
            if ((*env)->ExceptionCheck(env)) { free(reply); return -1; }
            if (!more) s->stop = 1;
        }
        pieces++;
        *end = saved;
        start = end;
    }
    free(reply);
    return pieces;
}

JNIEXPORT void JNICALL Java_com_zalralix_node_ChatBridge_nativeChatStop(JNIEnv *env, jclass cls, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (s) s->stop = 1;
}

JNIEXPORT void JNICALL Java_com_zalralix_node_ChatBridge_nativeChatReset(JNIEnv *env, jclass cls, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (s) s->stop = 0;
}

JNIEXPORT void JNICALL Java_com_zalralix_node_ChatBridge_nativeChatSetToolManual(JNIEnv *env, jclass cls,
        jlong handle, jstring manual) {
    Session *s = (Session *) (intptr_t) handle;
    if (s == NULL) return;
    free(s->manual);
    const char *m = (*env)->GetStringUTFChars(env, manual, NULL);
    s->manual = strdup(m);
    (*env)->ReleaseStringUTFChars(env, manual, m);
}

JNIEXPORT void JNICALL Java_com_zalralix_node_ChatBridge_nativeChatDestroy(JNIEnv *env, jclass cls, jlong handle) {
    Session *s = (Session *) (intptr_t) handle;
    if (s) { free(s->manual); free(s); }
}

JNIEXPORT jint JNICALL Java_com_zalralix_node_ChatBridge_nativeChatApplyAdapter(JNIEnv *env, jclass cls,
        jlong handle, jstring path, jobjectArray err) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    if (f) fclose(f);
    else {
        char msg[512];
        snprintf(msg, sizeof msg, "cannot open adapter: %s", p);
        set_err(env, err, msg);
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    return f ? 0 : 1;
}
