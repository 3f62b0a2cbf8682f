// Stand-in for libnhook, the native hook engine of the lorvemex SDK (not in the tree). It keeps
// the hook table behind the seven functions Runtime.Companion declares (initialize, install and
// uninstall a hook, pause and unpause it, the way to the original, calling the original) and
// calls the original method through JNI. Patching the runtime's method dispatch is the device's
// part: here WebView's shadow (stubs/launcher/com/lorvemex/host/ShadowHookedWebView.java) asks
// nativeDispatch whether an active hook replaces the method and, if so, runs the replacement on
// the receiver. Built by the Maven build into target/native/libnhook.so.
#include <jni.h>
#include <stddef.h>

#define MAX_HOOKS 32
#define MAX_ARGS 8

typedef struct {
    jlong id;               // 0: free slot
    int paused;
    jclass originalClass;   // global refs
    jclass replacementClass;
    jmethodID original;
    jmethodID replacement;
} Hook;

static Hook hooks[MAX_HOOKS];
static jlong lastId;
static jint releaseCode;

static Hook *byId(jlong id) {
    for (int i = 0; i < MAX_HOOKS; i++) if (id != 0 && hooks[i].id == id) return &hooks[i];
    return NULL;
}

// The hook installed last on a method is the one in effect.
static Hook *byOriginal(jmethodID original) {
    Hook *found = NULL;
    for (int i = 0; i < MAX_HOOKS; i++)
        if (hooks[i].id != 0 && hooks[i].original == original && (found == NULL || hooks[i].id > found->id))
            found = &hooks[i];
    return found;
}

static jclass declaringClass(JNIEnv *env, jobject method) {
    jclass methodClass = (*env)->GetObjectClass(env, method);
    jmethodID get = (*env)->GetMethodID(env, methodClass, "getDeclaringClass", "()Ljava/lang/Class;");
    jobject cls = (*env)->CallObjectMethod(env, method, get);
    return cls == NULL ? NULL : (jclass) (*env)->NewGlobalRef(env, cls);
}

// Calls a void instance method, bypassing virtual dispatch, with reference arguments in order.
static void callVoid(JNIEnv *env, jobject receiver, jclass cls, jmethodID method, jobjectArray args) {
    jvalue values[MAX_ARGS];
    jsize count = args == NULL ? 0 : (*env)->GetArrayLength(env, args);
    if (count > MAX_ARGS) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "too many arguments");
        return;
    }
    for (jsize i = 0; i < count; i++) values[i].l = (*env)->GetObjectArrayElement(env, args, i);
    (*env)->CallNonvirtualVoidMethodA(env, receiver, cls, method, values);
}

// Accepts the release codes of Runtime's table (API 21 to 33) on any ABI.
JNIEXPORT jboolean JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_nativeInitialize(JNIEnv *env, jobject self, jint code, jstring abi) {
    if (code < 21 || code > 33 || abi == NULL) return JNI_FALSE;
    releaseCode = code;
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_nativeInstallHook(JNIEnv *env, jobject self, jobject original, jobject replacement) {
    if (releaseCode == 0 || original == NULL || replacement == NULL) return 0;
    for (int i = 0; i < MAX_HOOKS; i++) {
        if (hooks[i].id != 0) continue;
        Hook *h = &hooks[i];
        h->original = (*env)->FromReflectedMethod(env, original);
        h->replacement = (*env)->FromReflectedMethod(env, replacement);
        h->originalClass = declaringClass(env, original);
        h->replacementClass = declaringClass(env, replacement);
        if (h->original == NULL || h->replacement == NULL || h->originalClass == NULL || h->replacementClass == NULL) return 0;
        h->paused = 0;
        h->id = ++lastId;
        return h->id;
    }
    return 0;
}

JNIEXPORT jboolean JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_nativeUninstallHook(JNIEnv *env, jobject self, jlong id) {
    Hook *h = byId(id);
    if (h == NULL) return JNI_FALSE;
    (*env)->DeleteGlobalRef(env, h->originalClass);
    (*env)->DeleteGlobalRef(env, h->replacementClass);
    h->id = 0;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_pauseHook(JNIEnv *env, jobject self, jlong id) {
    Hook *h = byId(id);
    if (h != NULL) h->paused = 1;
}

JNIEXPORT void JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_unpauseHook(JNIEnv *env, jobject self, jlong id) {
    Hook *h = byId(id);
    if (h != NULL) h->paused = 0;
}

// The original is reached by calling it from JNI (DirectFromJNI); null for an unknown hook.
JNIEXPORT jobject JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_getOriginalCallPolicy(JNIEnv *env, jobject self, jlong id) {
    if (byId(id) == NULL) return NULL;
    const char *type = "com/lorvemex/sdk/Runtime$OriginalCallPolicy";
    jclass policy = (*env)->FindClass(env, type);
    if (policy == NULL) return NULL;
    jfieldID direct = (*env)->GetStaticFieldID(env, policy, "DirectFromJNI", "Lcom/lorvemex/sdk/Runtime$OriginalCallPolicy;");
    return direct == NULL ? NULL : (*env)->GetStaticObjectField(env, policy, direct);
}

JNIEXPORT void JNICALL
Java_com_lorvemex_sdk_Runtime_00024Companion_nativeInvokeCallOriginalVoidMethod(JNIEnv *env, jobject self, jlong id, jobject receiver, jobjectArray args) {
    Hook *h = byId(id);
    if (h != NULL) callVoid(env, receiver, h->originalClass, h->original, args);
}

// The device's part: a call of `method` on `receiver` runs the hook in effect, unless it is paused.
// Returns false when no hook takes the call, so the caller runs the method itself.
JNIEXPORT jboolean JNICALL
Java_com_lorvemex_host_ShadowHookedWebView_nativeDispatch(JNIEnv *env, jclass cls, jobject method, jobject receiver, jobjectArray args) {
    Hook *h = byOriginal((*env)->FromReflectedMethod(env, method));
    if (h == NULL || h->paused) return JNI_FALSE;
    callVoid(env, receiver, h->replacementClass, h->replacement, args);
    return JNI_TRUE;
}
