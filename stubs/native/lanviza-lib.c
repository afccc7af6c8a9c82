/*
 * Stand-in for the native crash library "lanviza-lib" (liblanviza-lib.so) that
 * com.lanviza.modules.crash.NativeCrashHandler loads. The real library watches the app process for
 * fatal signals; this one installs no signal handler and never ends the JVM. It implements the three
 * natives that NativeCrashHandler declares:
 *   initialize(url)      remembers the crash location it is given; OK, or ALREADY_INITIALIZED
 *   deinitialize()       forgets it; true when it was initialized
 *   crashIntentionally() writes the Android-style crash text (a tombstone) of a null-pointer write
 *                        at its own call site, with this thread's real native frames, and hands it to
 *                        NativeCrashHandler.reportNativeCrash, as the real handler does after a crash
 * Built for the machine with gcc by the Maven build (pom.xml, execution "native-stand-in") into
 * target/native/liblanviza-lib.so.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <elf.h>
#include <execinfo.h>
#include <link.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/syscall.h>
#include <sys/utsname.h>
#include <unistd.h>

#define OK 0
#define ALREADY_INITIALIZED 1

#if defined(__aarch64__)
#define ABI "arm64"
#elif defined(__x86_64__)
#define ABI "x86_64"
#elif defined(__arm__)
#define ABI "arm"
#elif defined(__i386__)
#define ABI "x86"
#else
#define ABI "unknown"
#endif

static char *crash_location;

JNIEXPORT jint JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_initialize(JNIEnv *env, jclass cls, jstring url) {
    if (crash_location != NULL) {
        return ALREADY_INITIALIZED;
    }
    const char *chars = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
    crash_location = strdup(chars != NULL ? chars : "");
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, url, chars);
    }
    return OK;
}

JNIEXPORT jboolean JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_deinitialize(JNIEnv *env, jclass cls) {
    if (crash_location == NULL) {
        return JNI_FALSE;
    }
    free(crash_location);
    crash_location = NULL;
    return JNI_TRUE;
}

/* The GNU build id of the object loaded at base, as 40 hex digits, or "" when it has none. */
struct build_id {
    uintptr_t base;
    char hex[41];
};

static int find_build_id(struct dl_phdr_info *info, size_t size, void *data) {
    struct build_id *id = data;
    if (info->dlpi_addr != id->base) {
        return 0;
    }
    for (int i = 0; i < info->dlpi_phnum; i++) {
        const ElfW(Phdr) *segment = &info->dlpi_phdr[i];
        if (segment->p_type != PT_NOTE) {
            continue;
        }
        const char *note = (const char *) (info->dlpi_addr + segment->p_vaddr);
        const char *end = note + segment->p_memsz;
        while (note + sizeof(ElfW(Nhdr)) <= end) {
            const ElfW(Nhdr) *header = (const ElfW(Nhdr) *) note;
            const unsigned char *desc = (const unsigned char *) note + sizeof(*header) + ((header->n_namesz + 3) & ~3u);
            if (header->n_type == NT_GNU_BUILD_ID && header->n_descsz == 20) {
                for (int k = 0; k < 20; k++) {
                    sprintf(id->hex + 2 * k, "%02x", desc[k]);
                }
                return 1;
            }
            note = (const char *) desc + ((header->n_descsz + 3) & ~3u);
        }
    }
    return 1;
}

/* The first line of a /proc/self file, without its newline and NULs. */
static void read_proc(const char *path, char *out, size_t size) {
    FILE *file = fopen(path, "r");
    size_t n = file != NULL ? fread(out, 1, size - 1, file) : 0;
    out[n] = '\0';
    if (file != NULL) {
        fclose(file);
    }
    out[strcspn(out, "\n")] = '\0';
}

JNIEXPORT void JNICALL
Java_com_lanviza_modules_crash_NativeCrashHandler_crashIntentionally(JNIEnv *env, jclass cls) {
    if (crash_location == NULL) {
        /* No handler installed: the real library would let the process die unreported. */
        return;
    }
    pid_t pid = getpid();
    pid_t tid = (pid_t) syscall(SYS_gettid);
    char process[64], thread[64], identifier[256], path[64];
    struct utsname system;
    read_proc("/proc/self/comm", process, sizeof(process));
    read_proc("/proc/self/cmdline", identifier, sizeof(identifier));
    snprintf(path, sizeof(path), "/proc/self/task/%d/comm", (int) tid);
    read_proc(path, thread, sizeof(thread));
    uname(&system);

    char process_info[512];
    snprintf(process_info, sizeof(process_info),
             "Fatal signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0 in tid %d (%s), pid %d (%s)",
             (int) tid, thread, (int) pid, process);

    char *text = NULL;
    size_t length = 0;
    FILE *out = open_memstream(&text, &length);
    fprintf(out, "*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n");
    fprintf(out, "Build fingerprint: '%s/%s/%s:%s'\n", system.sysname, system.machine, system.release, system.version);
    fprintf(out, "Revision: '0'\n");
    fprintf(out, "ABI: '%s'\n", ABI);
    fprintf(out, "pid: %d, tid: %d, name: %s  >>> %s <<<\n", (int) pid, (int) tid, thread, identifier);
    fprintf(out, "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n");
    /* The frames of this call; the first is the faulting site in this function. */
    void *frames[16];
    int count = backtrace(frames, 16);
    fprintf(out, "    sp %016lx  pc %016lx\n", (unsigned long) (uintptr_t) __builtin_frame_address(0),
            (unsigned long) (uintptr_t) frames[0]);
    fprintf(out, "\nbacktrace:\n");
    for (int i = 0; i < count; i++) {
        Dl_info found;
        if (dladdr(frames[i], &found) == 0 || found.dli_fname == NULL) {
            fprintf(out, "    #%02d pc %016lx  <unknown>\n", i, (unsigned long) (uintptr_t) frames[i]);
            continue;
        }
        struct build_id id = {(uintptr_t) found.dli_fbase, ""};
        dl_iterate_phdr(find_build_id, &id);
        unsigned long offset = found.dli_saddr != NULL ? (unsigned long) ((char *) frames[i] - (char *) found.dli_saddr) : 0;
        fprintf(out, "    #%02d pc %016lx  %s (%s+%lu) %s\n", i,
                (unsigned long) ((uintptr_t) frames[i] - (uintptr_t) found.dli_fbase), found.dli_fname,
                found.dli_sname != NULL ? found.dli_sname : "???", offset, id.hex);
    }
    fclose(out);

    jmethodID report = (*env)->GetStaticMethodID(env, cls, "reportNativeCrash", "(Ljava/lang/String;Ljava/lang/String;)V");
    if (report != NULL) {
        (*env)->CallStaticVoidMethod(env, cls, report, (*env)->NewStringUTF(env, process_info), (*env)->NewStringUTF(env, text));
    }
    free(text);
}
