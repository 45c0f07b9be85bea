// The trace file of TraceLogger, also written by the native parts.
#pragma once

enum { TRACE_DEBUG = 1, TRACE_INFO = 2, TRACE_ERROR = 3 };

// One time-stamped line "title method: text" when the trace file is open and level is not below the set level.
void trace_log(int level, const char* title, const char* method, const char* fmt, ...)
    __attribute__((format(printf, 4, 5)));
