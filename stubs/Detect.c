/* Stand-in for Detect, the Windows library behind SysCfgDLL, which is not here and can't be had.
 * Each call does its work on this machine, in the server's working folder: files the client
 * uploaded are read from temp/, and a file is saved to restore/ before an install, update or
 * remove overwrites or deletes it. Nobody is at the server's screen: it never prompts or cancels,
 * and it prints one line a call. Codes as in WizardServerController. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/utsname.h>
#include <unistd.h>

#define E_C 220
#define DONE 221
#define IOEXCEPTION 222
#define UNKNOWN_ERROR 223
#define FILE_NOT_FOUND_ERROR 224
#define LEN 4096
#define CALL(name, ...) JNIEXPORT jint JNICALL Java_SysCfgDLL_##name(JNIEnv *env, jobject self, __VA_ARGS__)
#define S(s) utf(env, s, BUF)
#define BUF (char[LEN]){0}

static void say(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vprintf(format, args);
    va_end(args);
    putchar('\n');
    fflush(stdout);
}

static char *utf(JNIEnv *env, jstring s, char *out) {
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, LEN, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return out;
}

static int exists(const char *path) { return access(path, F_OK) == 0; }

static const char *base(const char *path) {
    const char *slash = strrchr(path, '/');
    return slash ? slash + 1 : path;
}

static char *join(const char *dir, const char *name, char *out) {
    snprintf(out, LEN, "%s/%s", dir, name);
    return out;
}

/* a target path that is an existing folder means the file of that name inside it */
static char *target(const char *path, const char *name, char *out) {
    struct stat st;
    if (stat(path, &st) == 0 && S_ISDIR(st.st_mode))
        return join(path, base(name), out);
    snprintf(out, LEN, "%s", path);
    return out;
}

static int copy(const char *from, const char *to) {
    FILE *in = fopen(from, "rb"), *out;
    if (!in) return FILE_NOT_FOUND_ERROR;
    if (!(out = fopen(to, "wb"))) { fclose(in); return IOEXCEPTION; }
    char buf[8192];
    size_t n;
    int ok = 1;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        ok &= fwrite(buf, 1, n, out) == n;
    ok &= !ferror(in);
    fclose(in);
    ok &= fclose(out) == 0;
    return ok ? DONE : IOEXCEPTION;
}

/* keeps a copy of an existing file in restore/, so that a restore brings it back */
static int save(const char *file) {
    char saved[LEN];
    return exists(file) ? copy(file, join("restore", base(file), saved)) : DONE;
}

static int install(const char *from, const char *to) {
    if (!exists(from)) return FILE_NOT_FOUND_ERROR;
    int rc = save(to);
    return rc == DONE ? copy(from, to) : rc;
}

static int delete(const char *file) {
    if (!exists(file)) return FILE_NOT_FOUND_ERROR;
    int rc = save(file);
    if (rc != DONE) return rc;
    return remove(file) == 0 ? DONE : IOEXCEPTION;
}

static int update(const char *from, const char *old, const char *to) {
    int rc = exists(from) ? delete(old) : FILE_NOT_FOUND_ERROR;
    return rc == DONE ? install(from, to) : rc;
}

/* copies unless the target exists and may not be overwritten */
static int put(const char *from, const char *to, jboolean overwrite) {
    return exists(to) && !overwrite ? E_C : copy(from, to);
}

/* prints each line of the file after the prefix */
static int lines(const char *path, const char *prefix) {
    FILE *in = fopen(path, "r");
    if (!in) return FILE_NOT_FOUND_ERROR;
    char line[LEN];
    while (fgets(line, sizeof line, in)) {
        line[strcspn(line, "\n")] = 0;
        say("%s%s", prefix, line);
    }
    fclose(in);
    return DONE;
}

static const char *restart(jboolean reboot) { return reboot ? "; a restart is needed" : ""; }

JNIEXPORT jint JNICALL Java_SysCfgDLL_InitDetection(JNIEnv *env, jobject self) {
    struct utsname u;
    if (uname(&u) != 0) {
        say("InitDetection: uname failed");
        return UNKNOWN_ERROR;
    }
    say("InitDetection: %s %s %s", u.sysname, u.release, u.machine);
    return DONE;
}

CALL(RestartSystem, jboolean cancel) {
    say(cancel ? "RestartSystem: restart cancelled" : "RestartSystem: a restart was asked; it is not carried out here");
    return DONE;
}

static int installFile(JNIEnv *env, const char *call, jstring name, jstring path, jstring note, jstring route) {
    char *from = join("temp", S(name), BUF), *to = target(S(path), S(name), BUF);
    int rc = install(from, to);
    say("%s %s -> %s note=%s route=%s: %d", call, from, to, S(note), S(route), rc);
    return rc;
}

CALL(InstallFile, jstring name, jstring path, jboolean canPrompt, jstring note, jboolean canCancel, jstring route) {
    return installFile(env, "InstallFile", name, path, note, route);
}

CALL(InstallSPFile, jstring name, jstring path, jboolean canPrompt, jstring note, jboolean canCancel, jstring route) {
    return installFile(env, "InstallSPFile", name, path, note, route);
}

CALL(UpdateFile, jstring name, jstring oldFile, jstring newDir, jboolean canPrompt, jstring note, jboolean canCancel, jstring route) {
    char *from = join("temp", S(name), BUF), *old = S(oldFile), *to = target(S(newDir), S(name), BUF);
    int rc = update(from, old, to);
    say("UpdateFile %s -> %s, removed %s note=%s route=%s: %d", from, to, old, S(note), S(route), rc);
    return rc;
}

CALL(UpdateSPFile, jstring name, jstring oldPath, jstring newName, jstring newPath, jboolean canPrompt, jstring note,
     jboolean canCancel, jstring route, jboolean reboot, jstring sysPath) {
    char *from = join("temp", S(newName), BUF), *old = target(S(oldPath), S(name), BUF);
    char *to = target(S(newPath), S(newName), BUF);
    int rc = update(from, old, to);
    say("UpdateSPFile %s -> %s, removed %s note=%s route=%s sysPath=%s: %d%s", from, to, old, S(note), S(route),
        S(sysPath), rc, restart(reboot && rc == DONE));
    return rc;
}

static int removeFile(JNIEnv *env, const char *call, jstring name, jstring path, jstring note, jstring route) {
    char *file = target(S(path), S(name), BUF);
    int rc = delete(file);
    say("%s %s note=%s route=%s: %d", call, file, S(note), S(route), rc);
    return rc;
}

CALL(RemoveFile, jstring name, jstring path, jboolean canPrompt, jstring note, jboolean canCancel, jstring route) {
    return removeFile(env, "RemoveFile", name, path, note, route);
}

CALL(RemoveSPFile, jstring name, jstring path, jboolean canPrompt, jstring note, jboolean canCancel, jstring route) {
    return removeFile(env, "RemoveSPFile", name, path, note, route);
}

CALL(RestoreFile, jstring rFile, jstring dir, jboolean canPrompt, jstring note, jboolean canCancel, jstring flags,
     jboolean overwrite, jstring rPath) {
    char *from = join("restore", S(rFile), BUF), *to = target(S(dir), S(rFile), BUF);
    int rc = put(from, to, overwrite);
    say("RestoreFile %s -> %s note=%s flags=%s rPath=%s: %d", from, to, S(note), S(flags), S(rPath), rc);
    return rc;
}

CALL(RestoreSPFile, jstring rFile, jstring note, jboolean canPrompt, jstring route, jboolean canCancel, jstring flags,
     jboolean overwrite, jstring rPath, jboolean reboot, jstring sysPath) {
    char *from = join("restore", S(rFile), BUF), *to = target(S(rPath), S(rFile), BUF);
    int rc = put(from, to, overwrite);
    say("RestoreSPFile %s -> %s note=%s route=%s flags=%s sysPath=%s: %d%s", from, to, S(note), S(route), S(flags),
        S(sysPath), rc, restart(reboot && rc == DONE));
    return rc;
}

CALL(CopyBack, jstring file, jstring dest, jboolean overwrite) {
    char *from = S(file), *to = target(S(dest), from, BUF);
    int rc = put(from, to, overwrite);
    say("CopyBack %s -> %s: %d", from, to, rc);
    return rc;
}

CALL(Configure, jstring name) {
    char *file = join("temp", S(name), BUF);
    say("Configure %s", file);
    return lines(file, "setting applied: ");
}

CALL(PrintFile, jstring name) {
    char *file = join("temp", S(name), BUF);
    say("PrintFile %s (stand-in printer)", file);
    return lines(file, "");
}

CALL(InstallApp, jstring app, jstring dir, jstring path, jstring query, jstring text, jstring regTag, jboolean canCancel,
     jstring note) {
    char *from = join("temp", S(app), BUF), *to = target(S(dir), S(app), BUF);
    int rc = install(from, to);
    say("InstallApp %s -> %s regTag=%s note=%s: %d", from, to, S(regTag), S(note), rc);
    return rc;
}

CALL(UpdateApp, jstring app, jstring dir, jstring deleteFile, jstring updatePath, jstring param, jstring args,
     jstring srcList, jboolean canCancel, jstring nPath) {
    char *from = join("temp", S(app), BUF), *del = S(deleteFile), *old = join(S(dir), del, BUF);
    if (!exists(old)) old = del;
    char *to = target(S(dir), S(app), BUF);
    int rc = update(from, old, to);
    say("UpdateApp %s -> %s, removed %s params=%s args=%s srcList=%s: %d", from, to, old, S(param), S(args), S(srcList), rc);
    return rc;
}

CALL(RemoveApp, jstring app, jstring regPath, jstring key1, jstring val1, jstring key2, jstring val2, jstring appPath,
     jboolean canCancel, jstring nPath) {
    char *file = target(S(appPath), S(app), BUF);
    int rc = delete(file);
    say("RemoveApp %s, registry %s removed %s=%s %s=%s: %d", file, S(regPath), S(key1), S(val1), S(key2), S(val2), rc);
    return rc;
}

CALL(RestoreApp, jstring rFile, jstring dir, jstring app, jboolean canCancel, jstring key1, jstring val1, jstring key2,
     jstring val2, jboolean overwrite, jstring args) {
    char *from = join("restore", S(rFile), BUF), *to = target(S(dir), S(rFile), BUF);
    int rc = put(from, to, overwrite);
    say("RestoreApp %s %s -> %s, registry restored %s=%s %s=%s: %d", S(app), from, to, S(key1), S(val1), S(key2), S(val2), rc);
    return rc;
}
