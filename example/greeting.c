#include <jni.h>
#include <stdio.h>

/* Returns "Hello, <name>!" for the given name. */
JNIEXPORT jstring JNICALL Java_example_Greeting_greet(JNIEnv *env, jclass type, jstring name) {
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    char greeting[256];
    snprintf(greeting, sizeof greeting, "Hello, %s!", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
    return (*env)->NewStringUTF(env, greeting);
}
