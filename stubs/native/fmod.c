/*
 * Stand-in for FMOD's native library (libfmod.so), which AppActivity.onCreate loads. There is no
 * sound here: the library only has to load. org.fmod.FMOD in stubs/java stands for its Java side.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    return JNI_VERSION_1_6;
}
