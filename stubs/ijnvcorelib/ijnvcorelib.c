/* Stand-in for the native library ijnvcorelib (skeleton: every native GlobalApplication declares). */
#include <jni.h>
#define GA(name) Java_kr_co_dalritec_catseyemanager_GlobalApplication_##name
JNIEXPORT jint JNICALL GA(CATSEYE_1ATTACH)(JNIEnv *e, jclass c, jint i, jstring ip, jint port, jobject app) { return 0; }
JNIEXPORT jint JNICALL GA(CATSEYE_1DETACH)(JNIEnv *e, jclass c, jint i) { return 0; }
JNIEXPORT jint JNICALL GA(CATSEYE_1CONTROL)(JNIEnv *e, jclass c, jint i, jint code, jstring s, jint n) { return 0; }
JNIEXPORT jint JNICALL GA(VIEWER_1ATTACH)(JNIEnv *e, jclass c, jint i, jstring ip, jint port, jint ch, jobject app) { return 0; }
JNIEXPORT jint JNICALL GA(VIEWER_1DETACH)(JNIEnv *e, jclass c, jint i) { return 0; }
JNIEXPORT jint JNICALL GA(VIEWER_1CONTROL)(JNIEnv *e, jclass c, jint i, jint code, jstring s, jint n) { return 0; }
JNIEXPORT jint JNICALL GA(VIEWER_1CONTROL_1RAW)(JNIEnv *e, jclass c, jint i, jint code, jbyteArray b, jint n) { return 0; }
JNIEXPORT jboolean JNICALL GA(RTSP_1START)(JNIEnv *e, jclass c, jstring url, jobject app) { return JNI_FALSE; }
JNIEXPORT void JNICALL GA(RTSP_1STOP)(JNIEnv *e, jclass c) { }
JNIEXPORT jint JNICALL GA(VIEWER_1CHECKER)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring f, jint port, jint mc) { return 0; }
