// TraceLogger (the shared debug log file, rotated at its size limit), LibInit.jniSetPackage and the JNI string helpers.
#include <jni.h>
#include <sys/time.h>
#include <unistd.h>
#include <atomic>
#include <cstdarg>
#include <cstdio>
#include <ctime>
#include <mutex>
#include <string>

#include "jniutil.h"
#include "trace.h"

namespace {
std::mutex g_Mx;
FILE* g_File = nullptr;
std::string g_Path, g_Package;
long g_MaxBytes = 0;
std::atomic<int> g_Level{TRACE_DEBUG};
std::atomic<bool> g_Open{false};

void writeLine(const std::string& title, const std::string& method, const std::string& text)
{
    std::lock_guard<std::mutex> lk(g_Mx);
    if (!g_File) return;
    if (g_MaxBytes > 0 && ftell(g_File) >= g_MaxBytes) {   // keep one older file beside it
        fclose(g_File);
        rename(g_Path.c_str(), (g_Path + ".old").c_str());
        g_File = fopen(g_Path.c_str(), "a");
        g_Open = g_File != nullptr;
        if (!g_File) return;
    }
    timeval tv;
    gettimeofday(&tv, nullptr);
    tm t;
    localtime_r(&tv.tv_sec, &t);
    char ts[32];
    strftime(ts, sizeof ts, "%Y-%m-%d %H:%M:%S", &t);
    fprintf(g_File, "%s.%03d [%d] %s %s: %s\n", ts, (int)(tv.tv_usec / 1000), (int)gettid(), title.c_str(),
            method.c_str(), text.c_str());
    fflush(g_File);
}
} // namespace

std::string jni_str(JNIEnv* env, jstring s)
{
    if (!s) return "";
    const char* c = env->GetStringUTFChars(s, nullptr);
    std::string r = c ? c : "";
    if (c) env->ReleaseStringUTFChars(s, c);
    return r;
}

jstring jni_jstring(JNIEnv* env, const std::string& s)
{
    std::u16string u;
    for (size_t i = 0; i < s.size(); ++i) {
        unsigned char c = (unsigned char)s[i];
        int n = (c & 0xE0) == 0xC0 ? 1 : (c & 0xF0) == 0xE0 ? 2 : (c & 0xF8) == 0xF0 ? 3 : 0;
        uint32_t cp = n == 1 ? (c & 0x1F) : n == 2 ? (c & 0x0F) : (c & 0x07);
        bool ok = n > 0;
        for (int k = 1; ok && k <= n; ++k) {
            ok = i + k < s.size() && ((unsigned char)s[i + k] & 0xC0) == 0x80;
            if (ok) cp = (cp << 6) | ((unsigned char)s[i + k] & 0x3F);
        }
        if (!ok) {
            u += (char16_t)c;   // ASCII or Latin-1
            continue;
        }
        i += n;
        if (cp >= 0x10000) {
            u += (char16_t)(0xD800 + ((cp - 0x10000) >> 10));
            u += (char16_t)(0xDC00 + ((cp - 0x10000) & 0x3FF));
        } else {
            u += (char16_t)cp;
        }
    }
    return env->NewString(reinterpret_cast<const jchar*>(u.data()), (jsize)u.size());
}

jobjectArray jni_string_array(JNIEnv* env, const std::vector<std::string>& v)
{
    jobjectArray a = env->NewObjectArray((jsize)v.size(), env->FindClass("java/lang/String"), nullptr);
    for (size_t i = 0; a && i < v.size(); ++i) {
        jstring s = jni_jstring(env, v[i]);
        env->SetObjectArrayElement(a, (jsize)i, s);
        env->DeleteLocalRef(s);
    }
    return a;
}

void trace_log(int level, const char* title, const char* method, const char* fmt, ...)
{
    if (level < g_Level || !g_Open) return;
    char buf[1024];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    writeLine(title, method, buf);
}

extern "C" {

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_LibInit_jniSetPackage(JNIEnv* env, jclass, jstring name)
{
    std::lock_guard<std::mutex> lk(g_Mx);
    g_Package = jni_str(env, name);
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_TraceLogger_jniSetTracePath(JNIEnv* env, jclass, jstring path, jint size)
{
    {
        std::lock_guard<std::mutex> lk(g_Mx);
        if (g_File) fclose(g_File);
        g_Path = jni_str(env, path);
        g_MaxBytes = size;
        g_File = fopen(g_Path.c_str(), "a");
        g_Open = g_File != nullptr;
    }
    trace_log(TRACE_INFO, "TraceLogger", "open", "package %s", g_Package.c_str());
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_TraceLogger_jniLogDebugMsg(JNIEnv* env, jclass, jstring title,
                                                                          jstring method, jstring text)
{
    if (g_Level <= TRACE_DEBUG) writeLine(jni_str(env, title), jni_str(env, method), jni_str(env, text));
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_TraceLogger_jniSetLogLevel(JNIEnv*, jclass, jbyte level)
{
    g_Level = level;
}

JNIEXPORT void JNICALL Java_de_eltarix_coreapk_TraceLogger_jniCloseTraceFile(JNIEnv*, jclass)
{
    std::lock_guard<std::mutex> lk(g_Mx);
    if (g_File) fclose(g_File);
    g_File = nullptr;
    g_Open = false;
}

}
