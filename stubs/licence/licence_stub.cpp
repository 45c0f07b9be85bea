// A stand-in for the maker's sign-up / free-trial / licence server, which can't be had: the natives of
// de.eltarix.coreapk.Licence, answered here at once and always refusing. No licence check passes, a
// free-trial request is answered with 0 days left, a sign-up request with "not signed up, licence not
// valid", and the key getters give empty texts. No key is ever made.
#include <jni.h>

namespace {

struct LicenceState {
    bool trialAnswered = false;    // a free-trial request got its answer
    bool signUpAnswered = false;   // a sign-up or licence request got its answer
};

LicenceState* L(jlong p) { return reinterpret_cast<LicenceState*>(p); }

} // namespace

extern "C" {

JNIEXPORT jlong JNICALL Java_de_eltarix_coreapk_Licence_jniCreate(JNIEnv*, jobject)
{
    return reinterpret_cast<jlong>(new LicenceState);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_Licence_jniDestroy(JNIEnv*, jobject, jlong p)
{
    delete L(p);
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniCheckLicence(JNIEnv*, jobject, jlong p, jint, jint, jstring,
                                                                          jstring, jstring, jstring, jstring, jstring)
{
    if (p) L(p)->signUpAnswered = true;
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniCheckLicenceResponse(JNIEnv*, jobject, jlong p)
{
    return p && L(p)->signUpAnswered;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniSendFreeTrialRequest(JNIEnv*, jobject, jlong p, jint, jint,
                                                                                  jstring, jboolean)
{
    if (!p) return JNI_FALSE;
    L(p)->trialAnswered = true;
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniSendSignUpRequest(JNIEnv*, jobject, jlong p, jint, jint,
                                                                               jstring, jstring, jstring, jstring,
                                                                               jstring, jboolean)
{
    if (!p) return JNI_FALSE;
    L(p)->signUpAnswered = true;
    return JNI_TRUE;
}

JNIEXPORT jshort JNICALL Java_de_eltarix_coreapk_Licence_jniFreeTrialRespDaysLeft(JNIEnv*, jobject, jlong)
{
    return 0;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniCheckFreeTrialResponse(JNIEnv*, jobject, jlong p)
{
    return p && L(p)->trialAnswered;
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_Licence_jniSingUpRespGetKey1(JNIEnv* env, jobject, jlong)
{
    return env->NewStringUTF("");
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_Licence_jniSingUpRespGetKey2(JNIEnv* env, jobject, jlong)
{
    return env->NewStringUTF("");
}

JNIEXPORT jstring JNICALL Java_de_eltarix_coreapk_Licence_jniSingUpRespGetKey3(JNIEnv* env, jobject, jlong)
{
    return env->NewStringUTF("");
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniSingUpRespIsSignedUp(JNIEnv*, jobject, jlong)
{
    return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_de_eltarix_coreapk_Licence_jniSingUpRespIsLicValid(JNIEnv*, jobject, jlong)
{
    return JNI_FALSE;
}

}
