/* Stand-in for the gateway's native library MakeMe (GW.MakeMe/GW.MeMake, called when the
   gateway starts listening and before it restarts itself): the original is opaque; here both
   calls do nothing. Built by stubs/pom.xml into stubs/target/native/libMakeMe.so. */
#include <jni.h>

JNIEXPORT void JNICALL Java_com_meltatra_portalserver_gateway_eprox_GW_MakeMe(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_com_meltatra_portalserver_gateway_eprox_GW_MeMake(JNIEnv *env, jobject self) {
}
