/*
 * Stand-in for the game's native library (the Axmol engine and the game, libnfm.so). It implements
 * every native method of AppActivity, Facebook and SmartFoxHandler: each prints one line to
 * System.out with its name and arguments (objects by their toString), so a run sees what reached
 * the game. getGfxContextAttrsJNI answers the attributes the game asks its GL context for.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* Appends one argument to line; 'I' an int, 'Z' a boolean, 'L' an object by String.valueOf. */
static void append(JNIEnv *env, char *line, size_t size, char type, va_list *args)
{
    size_t used = strlen(line);
    if (type == 'I') {
        snprintf(line + used, size - used, "%d", va_arg(*args, jint));
    } else if (type == 'Z') {
        snprintf(line + used, size - used, "%s", va_arg(*args, jint) ? "true" : "false");
    } else {
        jobject value = va_arg(*args, jobject);
        jclass string = (*env)->FindClass(env, "java/lang/String");
        jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        jstring text = (jstring)(*env)->CallStaticObjectMethod(env, string, valueOf, value);
        const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
        snprintf(line + used, size - used, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, text, chars);
    }
}

/* Prints "name(arg, arg, ...)" through System.out.println; types has one letter an argument. */
static void say(JNIEnv *env, const char *name, const char *types, ...)
{
    char line[8192];
    va_list args;
    snprintf(line, sizeof line, "%s(", name);
    va_start(args, types);
    for (const char *type = types; *type; type++) {
        if (type != types)
            strncat(line, ", ", sizeof line - strlen(line) - 1);
        append(env, line, sizeof line, *type, &args);
    }
    va_end(args);
    strncat(line, ")", sizeof line - strlen(line) - 1);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#define APP(name) Java_ru_bridanix_nfm_AppActivity_##name
#define FB(name) Java_ru_bridanix_nfm_Facebook_##name
#define SFS(name) Java_ru_bridanix_nfm_SmartFoxHandler_##name

/* AppActivity */
JNIEXPORT void JNICALL APP(handleDeepLinkJNI)(JNIEnv *env, jobject self, jstring url) { say(env, "handleDeepLinkJNI", "L", url); }
JNIEXPORT void JNICALL APP(onDestroyJNI)(JNIEnv *env, jobject self) { say(env, "onDestroyJNI", ""); }
JNIEXPORT void JNICALL APP(visibleRectChangedJNI)(JNIEnv *env, jobject self, jint x, jint y, jint w, jint h) { say(env, "visibleRectChangedJNI", "IIII", x, y, w, h); }
JNIEXPORT void JNICALL APP(dialogButtonClickJNI)(JNIEnv *env, jobject self) { say(env, "dialogButtonClickJNI", ""); }

/* Red, green, blue, alpha, depth, stencil and sample count, as AppEGLConfigChooser reads them. */
JNIEXPORT jintArray JNICALL APP(getGfxContextAttrsJNI)(JNIEnv *env, jclass cls)
{
    const jint attrs[] = { 8, 8, 8, 8, 24, 8, 0 };
    jintArray result = (*env)->NewIntArray(env, 7);
    (*env)->SetIntArrayRegion(env, result, 0, 7, attrs);
    say(env, "getGfxContextAttrsJNI", "");
    return result;
}

/* Facebook */
JNIEXPORT void JNICALL FB(nativeOnAccessTokenChanged)(JNIEnv *env, jobject self, jstring token) { say(env, "nativeOnAccessTokenChanged", "L", token); }
JNIEXPORT void JNICALL FB(nativeOnProfileChanged)(JNIEnv *env, jobject self) { say(env, "nativeOnProfileChanged", ""); }
JNIEXPORT void JNICALL FB(nativeOnLogin)(JNIEnv *env, jobject self, jboolean success, jboolean cancel) { say(env, "nativeOnLogin", "ZZ", success, cancel); }
JNIEXPORT void JNICALL FB(nativeOnFetchProfile)(JNIEnv *env, jobject self, jboolean success, jstring error, jobject bundle) { say(env, "nativeOnFetchProfile", "ZLL", success, error, bundle); }
JNIEXPORT void JNICALL FB(nativeOnApiResponse)(JNIEnv *env, jobject self, jboolean success, jstring error, jstring tag, jobject json) { say(env, "nativeOnApiResponse", "ZLLL", success, error, tag, json); }

/* SmartFoxHandler: the first argument is the handler's id. */
JNIEXPORT void JNICALL SFS(onConnection)(JNIEnv *env, jobject self, jint id, jboolean value) { say(env, "onConnection", "IZ", id, value); }
JNIEXPORT void JNICALL SFS(onConnectionLost)(JNIEnv *env, jobject self, jint id, jstring reason) { say(env, "onConnectionLost", "IL", id, reason); }
JNIEXPORT void JNICALL SFS(onConnectionRetry)(JNIEnv *env, jobject self, jint id) { say(env, "onConnectionRetry", "I", id); }
JNIEXPORT void JNICALL SFS(onConnectionResume)(JNIEnv *env, jobject self, jint id) { say(env, "onConnectionResume", "I", id); }
JNIEXPORT void JNICALL SFS(onUDPInit)(JNIEnv *env, jobject self, jint id, jboolean success) { say(env, "onUDPInit", "IZ", id, success); }
JNIEXPORT void JNICALL SFS(onLogout)(JNIEnv *env, jobject self, jint id) { say(env, "onLogout", "I", id); }
JNIEXPORT void JNICALL SFS(onLogin)(JNIEnv *env, jobject self, jint id, jobject user, jstring zone, jobject data) { say(env, "onLogin", "ILLL", id, user, zone, data); }
JNIEXPORT void JNICALL SFS(onLoginError)(JNIEnv *env, jobject self, jint id, jint code, jstring message) { say(env, "onLoginError", "IIL", id, code, message); }
JNIEXPORT void JNICALL SFS(onRoomJoin)(JNIEnv *env, jobject self, jint id, jobject room) { say(env, "onRoomJoin", "IL", id, room); }
JNIEXPORT void JNICALL SFS(onRoomJoinError)(JNIEnv *env, jobject self, jint id, jstring message) { say(env, "onRoomJoinError", "IL", id, message); }
JNIEXPORT void JNICALL SFS(onUserEnterRoom)(JNIEnv *env, jobject self, jint id, jobject user, jobject room) { say(env, "onUserEnterRoom", "ILL", id, user, room); }
JNIEXPORT void JNICALL SFS(onUserExitRoom)(JNIEnv *env, jobject self, jint id, jobject user, jobject room) { say(env, "onUserExitRoom", "ILL", id, user, room); }
JNIEXPORT void JNICALL SFS(onExtensionResponse)(JNIEnv *env, jobject self, jint id, jstring cmd, jobject params) { say(env, "onExtensionResponse", "ILL", id, cmd, params); }
JNIEXPORT void JNICALL SFS(onPingPong)(JNIEnv *env, jobject self, jint id, jint lag) { say(env, "onPingPong", "II", id, lag); }
