// String conversions shared by the JNI functions (defined in trace.cpp).
#pragma once
#include <jni.h>
#include <string>
#include <vector>

std::string jni_str(JNIEnv* env, jstring s);            // "" for null
// A Java string of text that is UTF-8 where valid, else taken as Latin-1.
jstring jni_jstring(JNIEnv* env, const std::string& s);
// A Java String[] of the texts (converted as jni_jstring does).
jobjectArray jni_string_array(JNIEnv* env, const std::vector<std::string>& v);
