// JNI of NMEAString and its subclasses (GGA, RMC, GSA, GST, GSV, HDT, PTL): create, destroy, clone, getters.
#include <jni.h>
#include <cmath>

#include "jniutil.h"
#include "nmea.h"

#define JF(cls, name) extern "C" JNIEXPORT auto JNICALL Java_de_eltarix_coreapk_##cls##_##name
// A getter returning one value of a sentence object; def when ptr is 0 or of another type.
#define GETTER(cls, T, name, jtype, expr, def) \
    JF(cls, name)(JNIEnv*, jobject, jlong p) -> jtype { const T* o = as<T>(p); return o ? (jtype)(expr) : (jtype)(def); }

namespace {

template <class T> const T* as(jlong p) { return p ? dynamic_cast<const T*>(reinterpret_cast<NmeaObj*>(p)) : nullptr; }

jboolean putTime(JNIEnv* env, jbyteArray arr, const NTime* t)
{
    if (!t || !t->ok || !arr || env->GetArrayLength(arr) < 4) return JNI_FALSE;
    jbyte b[4] = { t->h, t->m, t->s, t->t };
    env->SetByteArrayRegion(arr, 0, 4, b);
    return JNI_TRUE;
}

jboolean putDoubles(JNIEnv* env, jdoubleArray arr, double a, double b, double c)
{
    if (!arr || env->GetArrayLength(arr) < 3) return JNI_FALSE;
    jdouble v[3] = { a, b, c };
    env->SetDoubleArrayRegion(arr, 0, 3, v);
    return JNI_TRUE;
}

} // namespace

// ---- NMEAString
JF(NMEAString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new NmeaObj); }
JF(NMEAString, jniDestroy)(JNIEnv*, jobject, jlong p) -> void { delete reinterpret_cast<NmeaObj*>(p); }
JF(NMEAString, jniClone)(JNIEnv*, jobject, jlong p) -> jlong
{
    return p ? reinterpret_cast<jlong>(reinterpret_cast<NmeaObj*>(p)->clone()) : 0;
}
JF(NMEAString, jniGetNMEAString)(JNIEnv* env, jobject, jlong p) -> jstring
{
    return jni_jstring(env, p ? reinterpret_cast<NmeaObj*>(p)->raw : std::string());
}

// ---- GGA
JF(GGAString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new GgaObj); }
GETTER(GGAString, GgaObj, jniGetGPSQuality, jint, o->d.quality, 0)
GETTER(GGAString, GgaObj, jniGetSatCount, jshort, o->d.sats, 0)
GETTER(GGAString, GgaObj, jniGetDGPSAge, jfloat, o->d.age, 0)
GETTER(GGAString, GgaObj, jniGetDGPSStation, jshort, o->d.station, 0)
GETTER(GGAString, GgaObj, jniGetHDOP, jfloat, o->d.hdop, 0)
GETTER(GGAString, GgaObj, jniGetGeoidHeight, jfloat, o->d.geoid, 0)
JF(GGAString, jniGetPosition)(JNIEnv* env, jobject, jlong p, jdoubleArray a) -> jboolean
{
    const GgaObj* o = as<GgaObj>(p);
    return (o && o->d.posOk) ? putDoubles(env, a, o->d.lat, o->d.lon, o->d.alt) : JNI_FALSE;
}
JF(GGAString, jniGetTime)(JNIEnv* env, jobject, jlong p, jbyteArray a) -> jboolean
{
    const GgaObj* o = as<GgaObj>(p);
    return putTime(env, a, o ? &o->d.time : nullptr);
}

// ---- RMC
JF(RMCString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new RmcObj); }
GETTER(RMCString, RmcObj, jniGetSpeedMpS, jfloat, o->d.speed, 0)
GETTER(RMCString, RmcObj, jniGetCourse, jfloat, o->d.course, 0)
GETTER(RMCString, RmcObj, jniGetVariation, jfloat, o->d.variation, 0)
GETTER(RMCString, RmcObj, jniGetNavStatus, jboolean, o->d.valid, false)
JF(RMCString, jniGetPosition)(JNIEnv* env, jobject, jlong p, jdoubleArray a) -> jboolean
{
    const RmcObj* o = as<RmcObj>(p);
    return (o && o->d.posOk) ? putDoubles(env, a, o->d.lat, o->d.lon, 0) : JNI_FALSE;
}
JF(RMCString, jniGetTime)(JNIEnv* env, jobject, jlong p, jbyteArray a) -> jboolean
{
    const RmcObj* o = as<RmcObj>(p);
    return putTime(env, a, o ? &o->d.time : nullptr);
}

// ---- GSA
JF(GSAString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new GsaObj); }
GETTER(GSAString, GsaObj, jniGetSelection, jint, o->d.selection, -1)
GETTER(GSAString, GsaObj, jniGetFixMode, jint, o->d.fixMode, 0)
GETTER(GSAString, GsaObj, jniGetPDOP, jfloat, o->d.pdop, 0)
GETTER(GSAString, GsaObj, jniGetHDOP, jfloat, o->d.hdop, 0)
GETTER(GSAString, GsaObj, jniGetVDOP, jfloat, o->d.vdop, 0)

// ---- GST
JF(GSTString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new GstObj); }
GETTER(GSTString, GstObj, jniGetDeviationRMS, jfloat, o->d.rms, 0)
GETTER(GSTString, GstObj, jniGetDeviationMajor, jfloat, o->d.major, 0)
GETTER(GSTString, GstObj, jniGetDeviationMinor, jfloat, o->d.minor, 0)
GETTER(GSTString, GstObj, jniGetDeviationLat, jfloat, o->d.lat, 0)
GETTER(GSTString, GstObj, jniGetDeviationLong, jfloat, o->d.lon, 0)
GETTER(GSTString, GstObj, jniGetDeviationAlt, jfloat, o->d.alt, 0)
GETTER(GSTString, GstObj, jniGetDeviationPos, jfloat, std::sqrt(o->d.lat * o->d.lat + o->d.lon * o->d.lon), 0)
GETTER(GSTString, GstObj, jniGetOrientation, jfloat, o->d.orient, 0)
JF(GSTString, jniGetTime)(JNIEnv* env, jobject, jlong p, jbyteArray a) -> jboolean
{
    const GstObj* o = as<GstObj>(p);
    return putTime(env, a, o ? &o->d.time : nullptr);
}

// ---- HDT
JF(HDTString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new HdtObj); }
GETTER(HDTString, HdtObj, jniGetHeading, jfloat, o->d.heading, 0)

// ---- PTL
JF(PTLString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new PtlObj); }
GETTER(PTLString, PtlObj, jniGetErrorCode, jint, o->d.error, -1)
GETTER(PTLString, PtlObj, jniGetRTCMPosFix, jint, o->d.fix, 0)
JF(PTLString, jniGetLocalCoord)(JNIEnv* env, jobject, jlong p, jdoubleArray a) -> jboolean
{
    const PtlObj* o = as<PtlObj>(p);
    return o ? putDoubles(env, a, o->d.local[0], o->d.local[1], o->d.local[2]) : JNI_FALSE;
}

// ---- GSV (single sentence or cycle)
JF(GSVString, jniCreate)(JNIEnv*, jobject) -> jlong { return reinterpret_cast<jlong>(new GsvObj); }
GETTER(GSVString, GsvObj, jniGetMessageNr, jbyte, o->d.msgNr, 0)
GETTER(GSVString, GsvObj, jniGetMessages, jbyte, o->d.msgs, 0)
GETTER(GSVString, GsvObj, jniGetSatsInUse, jbyte, o->d.inUse, 0)
GETTER(GSVString, GsvObj, jniGetSatsInView, jbyte, o->d.inView, 0)
GETTER(GSVString, GsvObj, jniGetIsComplete, jboolean, o->d.complete, false)
GETTER(GSVString, GsvObj, jniGetSatInfoCount, jshort, o->sats.size(), 0)
JF(GSVString, jniGetSatInfo)(JNIEnv* env, jobject, jlong p, jshort idx, jobject sat) -> jshort
{
    const GsvObj* o = as<GsvObj>(p);
    if (!o || !sat || idx < 0 || (size_t)idx >= o->sats.size()) return -1;
    const SatInfo& s = o->sats[idx];
    jclass c = env->GetObjectClass(sat);
    jfieldID prn = env->GetFieldID(c, "m_SatPRN", "S"), elev = env->GetFieldID(c, "m_Elevation", "S"),
             azim = env->GetFieldID(c, "m_Azimuth", "S"), snr = env->GetFieldID(c, "m_Strength", "S"),
             use = env->GetFieldID(c, "m_InUse", "Z"), talker = env->GetFieldID(c, "m_SysTalker", "Ljava/lang/String;");
    if (!prn || !elev || !azim || !snr || !use || !talker) {
        env->ExceptionClear();
        return -1;
    }
    char t[3] = { s.talker[0], s.talker[1], 0 };
    env->SetShortField(sat, prn, s.prn);
    env->SetShortField(sat, elev, s.elev);
    env->SetShortField(sat, azim, s.azim);
    env->SetShortField(sat, snr, s.snr);
    env->SetBooleanField(sat, use, s.inUse);
    jstring js = env->NewStringUTF(t);
    env->SetObjectField(sat, talker, js);
    env->DeleteLocalRef(js);
    env->DeleteLocalRef(c);
    return s.sys;
}
