/*
 * Stand-in for the native engine library libmain.so, which is not rebuilt here: each JNI function
 * that the Java layer calls logs its name and arguments through android.util.Log with tag "main",
 * and does nothing else.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *text) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "main"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    say(env, "JNI_OnLoad");
    return JNI_VERSION_1_6;
}

JNIEXPORT void JNICALL Java_ru_lorvevel_client_LorvevelActivity_nativeInFront(JNIEnv *env, jclass c, jboolean front) {
    char text[64];
    snprintf(text, sizeof text, "nativeInFront %s", front ? "true" : "false");
    say(env, text);
}

JNIEXPORT void JNICALL Java_ru_lorvevel_client_LorvevelSurface_nativeSurfaceShown(JNIEnv *env, jclass c, jboolean shown) {
    char text[64];
    snprintf(text, sizeof text, "nativeSurfaceShown %s", shown ? "true" : "false");
    say(env, text);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeInsetsChanged(JNIEnv *env, jclass c,
        jint left, jint right, jint top, jint bottom) {
    char text[96];
    snprintf(text, sizeof text, "onNativeInsetsChanged %d %d %d %d", left, right, top, bottom);
    say(env, text);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_SDLActivity_onNativeScreenKeyboardShown(JNIEnv *env, jclass c) {
    say(env, "onNativeScreenKeyboardShown");
}

JNIEXPORT void JNICALL Java_org_libsdl_app_F_onNativeTouch(JNIEnv *env, jclass c, jint pointer, jint action, jfloat x, jfloat y) {
    char text[96];
    snprintf(text, sizeof text, "onNativeTouch %d %d %.1f %.1f", pointer, action, x, y);
    say(env, text);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_F_onNativeSurfaceCreated(JNIEnv *env, jclass c) {
    say(env, "onNativeSurfaceCreated");
}

JNIEXPORT void JNICALL Java_org_libsdl_app_F_onNativeSurfaceChanged(JNIEnv *env, jclass c, jint width, jint height) {
    char text[64];
    snprintf(text, sizeof text, "onNativeSurfaceChanged %d %d", width, height);
    say(env, text);
}

JNIEXPORT void JNICALL Java_org_libsdl_app_F_onNativeSurfaceDestroyed(JNIEnv *env, jclass c) {
    say(env, "onNativeSurfaceDestroyed");
}
