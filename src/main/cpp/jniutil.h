// String conversions shared by the JNI functions (defined in trace.cpp).
#pragma once
#include <jni.h>
#include <string>

std::string jni_str(JNIEnv* env, jstring s);            // "" for null
// A Java string of text that is UTF-8 where valid, else taken as Latin-1.
jstring jni_jstring(JNIEnv* env, const std::string& s);
