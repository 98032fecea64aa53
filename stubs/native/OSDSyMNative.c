/*
 * Stand-in for the Windows native library OSDSyMNative (JNI side of
 * com.me.osd.winaccess.OSDWinAccessProvider). Every function acts on this machine:
 * - a share path \\host\share\dir is the folder <osd.shares.root>/host/share/dir (System property
 *   osd.shares.root, default <server.home>/shares; server.home defaults to target/osd-home), names
 *   matched without regard to case as Windows does; a drive path C:\x\y is <osd.shares.root>/local/C/x/y;
 *   an absolute Unix path is itself;
 * - a computer is reachable when its folder <osd.shares.root>/<name> exists; agent requests to it are
 *   recorded as lines in <osd.shares.root>/<name>/osdagent-requests.log;
 * - domains come from the directory stand-in's data file (System property osd.directory.file,
 *   default <server.home>/conf/directory.json), this machine (named localhost, as the server's info row names it) from uname;
 * - boot-media tools live under <server.home>/PETools.
 * Failures throw com.me.devicemanagement.framework.server.exception.SyMException with the Windows
 * error code (53 network path not found, 67 network name not found, 2 file not found, ...).
 * The parameters are named after the way the callers fill them (the Java names differ in places).
 */
#define _GNU_SOURCE
#include <jni.h>
#include "com_me_osd_winaccess_OSDWinAccessProvider.h"

#include <ctype.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <mntent.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <sys/statvfs.h>
#include <sys/utsname.h>
#include <time.h>
#include <unistd.h>

#define PLEN 4096
#define S(x) ((x) ? (x) : "")

/* ------------------------------------------------------------------ Java helpers */

typedef struct { char *p[24]; int n; } strs;

/* A C copy of a Java string (NULL for null), freed by strs_free. */
static char *js(JNIEnv *env, strs *a, jstring s)
{
    if (s == NULL) return NULL;
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *c = strdup(u ? u : "");
    (*env)->ReleaseStringUTFChars(env, s, u);
    if (a->n < 24) a->p[a->n++] = c;
    return c;
}

static void strs_free(strs *a)
{
    for (int i = 0; i < a->n; i++) free(a->p[i]);
    a->n = 0;
}

static const char *win_msg(int code)
{
    switch (code) {
    case 2: return "The system cannot find the file specified.";
    case 3: return "The system cannot find the path specified.";
    case 5: return "Access is denied.";
    case 53: return "The network path was not found.";
    case 67: return "The network name cannot be found.";
    case 87: return "The parameter is incorrect.";
    case 112: return "There is not enough space on the disk.";
    case 145: return "The directory is not empty.";
    case 161: return "The specified path is invalid.";
    case 183: return "Cannot create a file when that file already exists.";
    case 206: return "The filename or extension is too long.";
    case 1355: return "The specified domain either does not exist or could not be contacted.";
    case 2118: return "The share name is already in use on this server.";
    default: return "A device attached to the system is not functioning.";
    }
}

/* The Windows error code for an errno. */
static int win_code(int err, int isDir)
{
    switch (err) {
    case ENOENT: case ENOTDIR: return isDir ? 3 : 2;
    case EACCES: case EPERM: case EISDIR: case EROFS: return 5;
    case ENOSPC: return 112;
    case ENOTEMPTY: return 145;
    case EEXIST: return 183;
    case ENAMETOOLONG: return 206;
    default: return 31;
    }
}

static void throw_sym(JNIEnv *env, int code)
{
    jclass cls = (*env)->FindClass(env, "com/me/devicemanagement/framework/server/exception/SyMException");
    if (cls == NULL) return; /* NoClassDefFoundError is pending */
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;Ljava/lang/Object;)V");
    if (ctor == NULL) return;
    jobject ex = (*env)->NewObject(env, cls, ctor, (jint) code, (*env)->NewStringUTF(env, win_msg(code)), NULL);
    if (ex != NULL) (*env)->Throw(env, (jthrowable) ex);
}

static int sysprop(JNIEnv *env, const char *name, char *out, size_t n)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID m = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, m, key);
    (*env)->DeleteLocalRef(env, key);
    if (v == NULL || (*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    const char *u = (*env)->GetStringUTFChars(env, v, NULL);
    snprintf(out, n, "%s", u);
    (*env)->ReleaseStringUTFChars(env, v, u);
    return 1;
}

static jobject new_object(JNIEnv *env, const char *cls_name)
{
    jclass cls = (*env)->FindClass(env, cls_name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void list_add(JNIEnv *env, jobject list, const char *s)
{
    jclass cls = (*env)->GetObjectClass(env, list);
    jstring js_ = (*env)->NewStringUTF(env, s);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z"), js_);
    (*env)->DeleteLocalRef(env, js_);
    (*env)->DeleteLocalRef(env, cls);
}

static void ht_put(JNIEnv *env, jobject ht, const char *k, const char *v)
{
    jclass cls = (*env)->GetObjectClass(env, ht);
    jmethodID put = (*env)->GetMethodID(env, cls, "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, ht, put, (*env)->NewStringUTF(env, k), (*env)->NewStringUTF(env, v));
}

/* ------------------------------------------------------------------ places on this machine */

static void server_home(JNIEnv *env, char *out, size_t n)
{
    if (!sysprop(env, "server.home", out, n)) snprintf(out, n, "target/osd-home");
}

static void shares_root(JNIEnv *env, char *out, size_t n)
{
    if (!sysprop(env, "osd.shares.root", out, n)) {
        char home[PLEN];
        server_home(env, home, sizeof home);
        snprintf(out, n, "%s/shares", home);
    }
}

static void pe_tools_root(JNIEnv *env, char *out, size_t n)
{
    char home[PLEN];
    server_home(env, home, sizeof home);
    snprintf(out, n, "%s/PETools", home);
}

/* This machine's name: localhost, as the server's info row (DCServerInfo.SERVER_MAC_NAME) names it,
 * so that a share created here is found under the path the pages build from that name. */
static void host_name(char *out, size_t n)
{
    snprintf(out, n, "localhost");
}

static int is_dir(const char *p)
{
    struct stat st;
    return stat(p, &st) == 0 && S_ISDIR(st.st_mode);
}

/*
 * Appends /comp to path, taking an existing entry whose name matches comp in any case.
 * 0 when the result exists, 1 when it does not, -1 when it is too long.
 */
static int ci_join(char *path, size_t n, const char *comp)
{
    size_t len = strlen(path);
    struct stat st;
    if ((size_t) snprintf(path + len, n - len, "/%s", comp) >= n - len) {
        path[len] = 0;
        return -1;
    }
    if (lstat(path, &st) == 0) return 0;
    path[len] = 0;
    DIR *d = opendir(len ? path : "/");
    if (d != NULL) {
        struct dirent *e;
        while ((e = readdir(d)) != NULL) {
            if (strcasecmp(e->d_name, comp) == 0) {
                snprintf(path + len, n - len, "/%s", e->d_name);
                closedir(d);
                return 0;
            }
        }
        closedir(d);
    }
    snprintf(path + len, n - len, "/%s", comp);
    return 1;
}

/*
 * The folder on this machine that a Windows path stands for (\\localhost\ and \\<this machine>\ are
 * the same computer: the one whose folder exists). Returns 0, or for a share path whose
 * computer folder is missing 53, whose share folder is missing 67; 161 for an empty path, 206 when
 * too long. A missing folder deeper down is left to the caller (out still holds its path).
 */
static int map_path(JNIEnv *env, const char *in, char *out, size_t n)
{
    out[0] = 0;
    if (in == NULL || in[0] == 0) return 161;
    int unc = (in[0] == '\\' || in[0] == '/') && (in[1] == '\\' || in[1] == '/');
    int drive = isalpha((unsigned char) in[0]) && in[1] == ':';
    if (!unc && !drive) {
        snprintf(out, n, "%s", in);
        for (char *c = out; *c; c++) if (*c == '\\') *c = '/';
        return 0;
    }
    shares_root(env, out, n);
    if (drive) {
        char letter[2] = { (char) toupper((unsigned char) in[0]), 0 };
        ci_join(out, n, "local");
        ci_join(out, n, letter);
    }
    char buf[PLEN], *save = NULL;
    snprintf(buf, sizeof buf, "%s", in + 2);
    int idx = 0, err = 0;
    for (char *tok = strtok_r(buf, "\\/", &save); tok; tok = strtok_r(NULL, "\\/", &save)) {
        if (strcmp(tok, ".") == 0 || strcmp(tok, "..") == 0) continue;
        int missing = ci_join(out, n, tok);
        if (missing < 0) return 206;
        if (unc && idx == 0 && missing == 1) {
            /* This machine answers to localhost as well as to its own name, as on Windows. */
            char self[256];
            host_name(self, sizeof self);
            const char *alias = (strcasecmp(tok, "localhost") == 0 || strcmp(tok, "127.0.0.1") == 0) ? self : strcasecmp(tok, self) == 0 ? "localhost" : NULL;
            if (alias != NULL) {
                *strrchr(out, '/') = 0;
                if ((missing = ci_join(out, n, alias)) < 0) return 206;
            }
        }
        if (unc && missing && !err && idx < 2) err = idx == 0 ? 53 : 67;
        idx++;
    }
    if (unc && idx == 0) return 161;
    return err;
}

/* The folder of a computer (name, DNS name or IP) when it is reachable, else 0. */
static int computer_dir(JNIEnv *env, const char *name, char *out, size_t n)
{
    if (name == NULL || name[0] == 0 || strchr(name, '/') || strchr(name, '\\') || strcmp(name, "..") == 0) return 0;
    shares_root(env, out, n);
    return ci_join(out, n, name) == 0 && is_dir(out);
}

static int mkdirs(const char *path)
{
    char tmp[PLEN];
    snprintf(tmp, sizeof tmp, "%s", path);
    for (char *c = tmp + 1; *c; c++) {
        if (*c == '/') {
            *c = 0;
            if (mkdir(tmp, 0777) != 0 && errno != EEXIST) return -1;
            *c = '/';
        }
    }
    if (mkdir(tmp, 0777) != 0 && errno != EEXIST) return -1;
    return is_dir(tmp) ? 0 : (errno = ENOTDIR, -1);
}

static int rm_entry(const char *p, const struct stat *st, int flag, struct FTW *f)
{
    (void) st; (void) f;
    return flag == FTW_DP ? rmdir(p) : unlink(p);
}

static int rm_rf(const char *path)
{
    return nftw(path, rm_entry, 16, FTW_DEPTH | FTW_PHYS);
}

static int copy_file(const char *src, const char *dst)
{
    int in = open(src, O_RDONLY);
    if (in < 0) return -1;
    int out = open(dst, O_WRONLY | O_CREAT | O_TRUNC, 0666);
    if (out < 0) { int e = errno; close(in); errno = e; return -1; }
    char buf[65536];
    ssize_t r;
    int rc = 0;
    while ((r = read(in, buf, sizeof buf)) > 0) {
        if (write(out, buf, (size_t) r) != r) { rc = -1; break; }
    }
    if (r < 0) rc = -1;
    int e = errno;
    close(in);
    if (close(out) != 0) rc = -1;
    errno = e;
    return rc;
}

/* Copies a file, or a folder with everything in it, to dst. */
static int copy_tree(const char *src, const char *dst)
{
    struct stat st;
    if (stat(src, &st) != 0) return -1;
    if (!S_ISDIR(st.st_mode)) return copy_file(src, dst);
    if (mkdirs(dst) != 0) return -1;
    DIR *d = opendir(src);
    if (d == NULL) return -1;
    struct dirent *e;
    int rc = 0;
    while (rc == 0 && (e = readdir(d)) != NULL) {
        if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0) continue;
        char s[PLEN], t[PLEN];
        snprintf(s, sizeof s, "%s/%s", src, e->d_name);
        snprintf(t, sizeof t, "%s/%s", dst, e->d_name);
        rc = copy_tree(s, t);
    }
    closedir(d);
    return rc;
}

static const char *base_name(const char *p)
{
    const char *b = p;
    for (const char *c = p; *c; c++) if ((*c == '/' || *c == '\\') && c[1]) b = c + 1;
    return b;
}

/* Appends a time-stamped line to a file. */
static int append_line(const char *file, const char *fmt, ...)
{
    FILE *f = fopen(file, "a");
    if (f == NULL) return -1;
    char when[32];
    time_t now = time(NULL);
    strftime(when, sizeof when, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(f, "%s\t", when);
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    return fclose(f);
}

/* Records an agent request in the reachable computer's folder; 0, or the error code to report. */
static int record_request(JNIEnv *env, const char *host, const char *fmt, ...)
{
    char dir[PLEN], file[PLEN], text[PLEN];
    if (!computer_dir(env, host, dir, sizeof dir)) return 53;
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(text, sizeof text, fmt, ap);
    va_end(ap);
    snprintf(file, sizeof file, "%s/osdagent-requests.log", dir);
    if (append_line(file, "%s", text) != 0) return win_code(errno, 0);
    return 0;
}

static char *read_file(const char *path)
{
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    size_t cap = 8192, len = 0, r;
    char *buf = malloc(cap);
    while (buf && (r = fread(buf + len, 1, cap - len - 1, f)) > 0) {
        len += r;
        if (len + 1 == cap) buf = realloc(buf, cap *= 2);
    }
    fclose(f);
    if (buf) buf[len] = 0;
    return buf;
}

/* ------------------------------------------------------------------ a little JSON reading */

static const char *js_ws(const char *p)
{
    while (p && *p && isspace((unsigned char) *p)) p++;
    return p;
}

/* p at a string: its text into out (when given); returns the position after it, NULL when bad. */
static const char *js_str(const char *p, char *out, size_t n)
{
    size_t k = 0;
    if (p == NULL || *p != '"') return NULL;
    for (p++; *p && *p != '"';) {
        unsigned char c = (unsigned char) *p++;
        char enc[4];
        int m = 1;
        enc[0] = (char) c;
        if (c == '\\') {
            c = (unsigned char) *p++;
            switch (c) {
            case 0: return NULL;
            case 'n': enc[0] = '\n'; break;
            case 't': enc[0] = '\t'; break;
            case 'r': enc[0] = '\r'; break;
            case 'b': enc[0] = '\b'; break;
            case 'f': enc[0] = '\f'; break;
            case 'u': {
                unsigned v = 0;
                for (int i = 0; i < 4 && isxdigit((unsigned char) *p); i++, p++)
                    v = v * 16 + (unsigned) (isdigit((unsigned char) *p) ? *p - '0' : tolower((unsigned char) *p) - 'a' + 10);
                if (v < 0x80) enc[0] = (char) v;
                else if (v < 0x800) { enc[0] = (char) (0xC0 | (v >> 6)); enc[1] = (char) (0x80 | (v & 0x3F)); m = 2; }
                else { enc[0] = (char) (0xE0 | (v >> 12)); enc[1] = (char) (0x80 | ((v >> 6) & 0x3F)); enc[2] = (char) (0x80 | (v & 0x3F)); m = 3; }
                break;
            }
            default: enc[0] = (char) c; break;
            }
        }
        for (int i = 0; i < m; i++) if (out && k + 1 < n) out[k++] = enc[i];
    }
    if (*p != '"') return NULL;
    if (out && n) out[k] = 0;
    return p + 1;
}

/* Skips one value; returns the position after it, NULL when bad. */
static const char *js_skip(const char *p)
{
    p = js_ws(p);
    if (p == NULL || *p == 0) return NULL;
    if (*p == '"') return js_str(p, NULL, 0);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = js_ws(p + 1);
        if (*p == close) return p + 1;
        for (;;) {
            if (close == '}') {
                p = js_ws(js_str(p, NULL, 0));
                if (p == NULL || *p != ':') return NULL;
                p++;
            }
            p = js_ws(js_skip(p));
            if (p == NULL) return NULL;
            if (*p == ',') { p = js_ws(p + 1); continue; }
            return *p == close ? p + 1 : NULL;
        }
    }
    while (*p && !strchr(",}] \t\r\n", *p)) p++;
    return p;
}

/* The value of key in the object at p, or NULL. */
static const char *js_get(const char *p, const char *key)
{
    char name[256];
    p = js_ws(p);
    if (p == NULL || *p != '{') return NULL;
    p = js_ws(p + 1);
    while (p && *p == '"') {
        p = js_ws(js_str(p, name, sizeof name));
        if (p == NULL || *p != ':') return NULL;
        p = js_ws(p + 1);
        if (strcmp(name, key) == 0) return p;
        p = js_ws(js_skip(p));
        if (p == NULL || *p != ',') return NULL;
        p = js_ws(p + 1);
    }
    return NULL;
}

static int js_get_str(const char *obj, const char *key, char *out, size_t n)
{
    const char *v = js_get(obj, key);
    return v != NULL && *v == '"' && js_str(v, out, n) != NULL;
}

/* The first element of the array at p, or NULL. */
static const char *js_first(const char *p)
{
    p = js_ws(p);
    if (p == NULL || *p != '[') return NULL;
    p = js_ws(p + 1);
    return *p == ']' ? NULL : p;
}

/* The element after the one at p, or NULL. */
static const char *js_next(const char *p)
{
    p = js_ws(js_skip(p));
    return p != NULL && *p == ',' ? js_ws(p + 1) : NULL;
}

/* ------------------------------------------------------------------ the directory data file */

static char *directory_json(JNIEnv *env)
{
    char file[PLEN];
    if (!sysprop(env, "osd.directory.file", file, sizeof file)) {
        char home[PLEN];
        server_home(env, home, sizeof home);
        snprintf(file, sizeof file, "%s/conf/directory.json", home);
    }
    return read_file(file);
}

/* The directory's domain named domain (NetBIOS or DNS name, any case): 1 with its names, else 0. */
static int find_domain(const char *json, const char *domain, char *name, char *dns, size_t n)
{
    if (json == NULL || domain == NULL) return 0;
    for (const char *d = js_first(js_get(json, "domains")); d; d = js_next(d)) {
        name[0] = dns[0] = 0;
        js_get_str(d, "name", name, n);
        js_get_str(d, "adDomainName", dns, n);
        if ((name[0] && strcasecmp(name, domain) == 0) || (dns[0] && strcasecmp(dns, domain) == 0)) return 1;
    }
    return 0;
}

/* The directory's domain that has a computer named machine: 1 with the domain's names, else 0. */
static int find_computer_domain(const char *json, const char *machine, char *name, char *dns, size_t n)
{
    if (json == NULL) return 0;
    size_t mlen = strlen(machine);
    for (const char *d = js_first(js_get(json, "domains")); d; d = js_next(d)) {
        for (const char *c = js_first(js_get(d, "computers")); c; c = js_next(c)) {
            char cn[256] = "", dnsHost[256] = "";
            js_get_str(c, "name", cn, sizeof cn);
            js_get_str(c, "dNSHostName", dnsHost, sizeof dnsHost);
            if (strcasecmp(cn, machine) == 0 || strcasecmp(dnsHost, machine) == 0
                    || (strncasecmp(dnsHost, machine, mlen) == 0 && dnsHost[mlen] == '.')) {
                name[0] = dns[0] = 0;
                js_get_str(d, "name", name, n);
                js_get_str(d, "adDomainName", dns, n);
                return 1;
            }
        }
    }
    return 0;
}

/* This machine's workgroup: its NIS/YP domain name when one is set, else WORKGROUP. */
static void workgroup_name(char *out, size_t n)
{
    if (getdomainname(out, n) != 0 || out[0] == 0 || strcmp(out, "(none)") == 0) snprintf(out, n, "WORKGROUP");
    out[n - 1] = 0;
}

/* ------------------------------------------------------------------ reachability and agent requests */

JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_isComputerReachableNativeCall
  (JNIEnv *env, jobject self, jstring resourceName, jstring domainName, jstring user, jstring password)
{
    strs a = { .n = 0 };
    char dir[PLEN];
    jboolean reachable = computer_dir(env, js(env, &a, resourceName), dir, sizeof dir) ? JNI_TRUE : JNI_FALSE;
    strs_free(&a);
    return reachable;
}

/* Callers: (isADDomain, true, 3, host, user, domain, password, windowsDir, agentPath, agentPath,
 * serverFQDN, serverIP, serverPort, agentVersion, serverName, protocol, httpsPort, id); 0 when the
 * request was handed to the computer, 53 when it is unreachable. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_installAgent
  (JNIEnv *env, jobject self, jboolean isADDomain, jboolean isLocal, jint installedFrom, jstring host,
   jstring user, jstring domain, jstring password, jstring windowsDir, jstring agentPath, jstring agentPath2,
   jstring serverFQDN, jstring serverIP, jint serverPort, jstring agentVersion, jstring serverName,
   jstring protocol, jint httpsPort, jlong id)
{
    strs a = { .n = 0 };
    int rc = record_request(env, js(env, &a, host), "installAgent\tuser=%s\\%s\twindowsDir=%s\tagent=%s\tserver=%s (%s, %s):%d\tprotocol=%s\thttpsPort=%d\tversion=%s",
                    S(js(env, &a, domain)), S(js(env, &a, user)), S(js(env, &a, windowsDir)), S(js(env, &a, agentPath)),
                    S(js(env, &a, serverName)), S(js(env, &a, serverFQDN)), S(js(env, &a, serverIP)), serverPort,
                    S(js(env, &a, protocol)), httpsPort, S(js(env, &a, agentVersion)));
    strs_free(&a);
    return rc;
}

/* Callers: (isADDomain, true, 3, host, user, domain, password, serverFQDN, serverIP, serverPort,
 * serverName, protocol, httpsPort, id, windowsDir, agentVersion); 0, or SyMException 53. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_ValidateAgent
  (JNIEnv *env, jobject self, jboolean isADDomain, jboolean isSilent, jint installedFrom, jstring host,
   jstring user, jstring domain, jstring password, jstring serverFQDN, jstring serverIP, jint serverPort,
   jstring serverName, jstring protocol, jint httpsPort, jlong id, jstring windowsDir, jstring agentVersion)
{
    strs a = { .n = 0 };
    int rc = record_request(env, js(env, &a, host), "validateAgent\tuser=%s\\%s\twindowsDir=%s\tserver=%s (%s, %s):%d\tprotocol=%s\thttpsPort=%d\tversion=%s",
                    S(js(env, &a, domain)), S(js(env, &a, user)), S(js(env, &a, windowsDir)),
                    S(js(env, &a, serverName)), S(js(env, &a, serverFQDN)), S(js(env, &a, serverIP)), serverPort,
                    S(js(env, &a, protocol)), httpsPort, S(js(env, &a, agentVersion)));
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

/* Callers: (isADDomain, resourceName, user, domain, password, domainFQDN, primaryIP, serverPort,
 * serverName, protocol, httpsPort, remoteOfficeID, windowsDir, agentVersion); the computer is
 * reached by name, else by its primary IP; SyMException 53 when neither answers. */
JNIEXPORT void JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_validateAndInstallAgent
  (JNIEnv *env, jobject self, jboolean isADDomain, jstring resourceName, jstring user, jstring domain,
   jstring password, jstring domainFQDN, jstring primaryIP, jint serverPort, jstring serverName,
   jstring protocol, jint httpsPort, jlong remoteOfficeID, jstring windowsDir, jstring agentVersion)
{
    strs a = { .n = 0 };
    char dir[PLEN];
    const char *name = js(env, &a, resourceName), *ip = js(env, &a, primaryIP);
    const char *target = computer_dir(env, name, dir, sizeof dir) ? name : ip;
    int rc = record_request(env, target, "validateAndInstallAgent\tcomputer=%s.%s\tuser=%s\\%s\twindowsDir=%s\tserver=%s:%d\tprotocol=%s\thttpsPort=%d\tremoteOffice=%lld\tversion=%s",
                    S(name), S(js(env, &a, domainFQDN)), S(js(env, &a, domain)), S(js(env, &a, user)), S(js(env, &a, windowsDir)),
                    S(js(env, &a, serverName)), serverPort, S(js(env, &a, protocol)), httpsPort, (long long) remoteOfficeID,
                    S(js(env, &a, agentVersion)));
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
}

/* Callers: (isADDomain, 3, host, user, domain, password, serverBinPath, agentPath, mstName,
 * configPath); 0, or SyMException 53. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_CopyAgentInstallFiles
  (JNIEnv *env, jobject self, jboolean isADDomain, jint installedFrom, jstring host, jstring user,
   jstring domain, jstring password, jstring serverBinPath, jstring agentPath, jstring mstName, jstring configPath)
{
    strs a = { .n = 0 };
    int rc = record_request(env, js(env, &a, host), "copyAgentInstallFiles\tuser=%s\\%s\tbin=%s\tagent=%s\ttransform=%s\tconfig=%s",
                    S(js(env, &a, domain)), S(js(env, &a, user)), S(js(env, &a, serverBinPath)), S(js(env, &a, agentPath)),
                    S(js(env, &a, mstName)), S(js(env, &a, configPath)));
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

/* Callers: (isADDomain, install, host, user, domain, password, windowsDir, serverIP, serverPort);
 * 0, or SyMException 53. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_InstallOrUninstallOSDAgent
  (JNIEnv *env, jobject self, jboolean isADDomain, jboolean install, jstring host, jstring user,
   jstring domain, jstring password, jstring windowsDir, jstring serverIP, jint serverPort)
{
    strs a = { .n = 0 };
    int rc = record_request(env, js(env, &a, host), "%s\tuser=%s\\%s\twindowsDir=%s\tserver=%s:%d",
                    install ? "installOSDAgent" : "uninstallOSDAgent", S(js(env, &a, domain)), S(js(env, &a, user)),
                    S(js(env, &a, windowsDir)), S(js(env, &a, serverIP)), serverPort);
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_TerminateRemoteProcess
  (JNIEnv *env, jobject self, jboolean isLocal, jstring host, jstring user, jstring password,
   jstring domain, jstring processName)
{
    strs a = { .n = 0 };
    int rc = record_request(env, js(env, &a, host), "terminateProcess\tuser=%s\\%s\tprocess=%s",
                    S(js(env, &a, domain)), S(js(env, &a, user)), S(js(env, &a, processName)));
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

/* ------------------------------------------------------------------ shares and files */

/* Callers: (null, user, password, path, isLocked, isFilePath). 1 when the path exists and is
 * writable, 0 when it is not writable, 2 when a folder is missing; SyMException 53/67 when the
 * share's computer or share folder is missing, 2 when a file is missing (the REST services take
 * only the exception as a failure). */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_nativeIsShareAccessible
  (JNIEnv *env, jobject self, jstring host, jstring user, jstring password, jstring path,
   jboolean isLocked, jboolean isFilePath)
{
    strs a = { .n = 0 };
    char local[PLEN];
    struct stat st;
    int err = map_path(env, js(env, &a, path), local, sizeof local);
    strs_free(&a);
    if (err != 0) {
        throw_sym(env, err);
        return -1;
    }
    if (stat(local, &st) != 0 || (isFilePath ? S_ISDIR(st.st_mode) : !S_ISDIR(st.st_mode))) {
        if (isFilePath) {
            throw_sym(env, 2);
            return -1;
        }
        return com_me_osd_winaccess_OSDWinAccessProvider_SHARE_FILE_NOTEXIST;
    }
    return access(local, W_OK) == 0 ? com_me_osd_winaccess_OSDWinAccessProvider_SHARE_FULL_CONTROL
                                    : com_me_osd_winaccess_OSDWinAccessProvider_SHARE_ACCESS_DENIED;
}

/* Callers: (null, null, shareName, folderLocation, true, user, password). Creates the folder and
 * shares it as \\<this machine>\<shareName> (a link in the shares root); SyMException 2118 when
 * that share name is taken. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_nativeCreateNetworkShare
  (JNIEnv *env, jobject self, jstring host, jstring user, jstring shareName, jstring folderLocation,
   jboolean isPath, jstring userName, jstring password)
{
    strs a = { .n = 0 };
    char machine[256], unc[PLEN], share[PLEN], folder[PLEN], real[PLEN], parent[PLEN];
    const char *h = js(env, &a, host), *name = js(env, &a, shareName), *loc = js(env, &a, folderLocation);
    int rc = 0;
    if (h && h[0]) snprintf(machine, sizeof machine, "%s", h);
    else host_name(machine, sizeof machine);
    if (name == NULL || name[0] == 0 || loc == NULL || loc[0] == 0) rc = 87;
    else {
        snprintf(unc, sizeof unc, "\\\\%s\\%s", machine, name);
        map_path(env, unc, share, sizeof share);
        struct stat st;
        if (lstat(share, &st) == 0) rc = 2118;
        else if ((rc = map_path(env, loc, folder, sizeof folder)) == 0) {
            snprintf(parent, sizeof parent, "%s", share);
            *strrchr(parent, '/') = 0;
            if (mkdirs(folder) != 0 || realpath(folder, real) == NULL || mkdirs(parent) != 0 || symlink(real, share) != 0)
                rc = win_code(errno, 1);
        }
    }
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

/* Callers: (isADDomain, computer, user, domain, password, filePath); 0, 2 when the file is
 * missing, 5 when it cannot be deleted; SyMException 53/67 when the share is unreachable. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_DeleteFileFromRemote
  (JNIEnv *env, jobject self, jboolean isADDomain, jstring host, jstring user, jstring domain,
   jstring password, jstring filePath)
{
    strs a = { .n = 0 };
    char local[PLEN];
    int err = map_path(env, js(env, &a, filePath), local, sizeof local);
    strs_free(&a);
    if (err != 0) {
        throw_sym(env, err);
        return err;
    }
    return unlink(local) == 0 ? 0 : win_code(errno, 0);
}

/* As DeleteFileFromRemote for a folder and all it holds; 3 when the folder is missing. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_DeleteFolderFromRemote
  (JNIEnv *env, jobject self, jboolean isADDomain, jstring host, jstring user, jstring domain,
   jstring password, jstring folderPath)
{
    strs a = { .n = 0 };
    char local[PLEN];
    int err = map_path(env, js(env, &a, folderPath), local, sizeof local);
    strs_free(&a);
    if (err != 0) {
        throw_sym(env, err);
        return err;
    }
    if (!is_dir(local)) return 3;
    return rm_rf(local) == 0 ? 0 : win_code(errno, 1);
}

/* Callers: (computer, errorFilePath, user, domain, password). Copies the report the agent left in
 * the computer's folder (same file name) to errorFilePath; false when there is none, SyMException
 * 53 when the computer is unreachable. */
JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_copyReport
  (JNIEnv *env, jobject self, jstring computer, jstring errorFilePath, jstring user, jstring domain, jstring password)
{
    strs a = { .n = 0 };
    char dir[PLEN], src[PLEN], dst[PLEN], parent[PLEN];
    const char *name = js(env, &a, computer), *target = js(env, &a, errorFilePath);
    int rc = 0;
    jboolean copied = JNI_FALSE;
    if (!computer_dir(env, name, dir, sizeof dir)) rc = 53;
    else if ((rc = map_path(env, target, dst, sizeof dst)) == 0) {
        snprintf(src, sizeof src, "%s/%s", dir, base_name(target));
        if (access(src, R_OK) == 0) {
            snprintf(parent, sizeof parent, "%s", dst);
            char *slash = strrchr(parent, '/');
            if (slash && slash != parent) *slash = 0;
            if ((slash && slash != parent && mkdirs(parent) != 0) || copy_file(src, dst) != 0) rc = win_code(errno, 0);
            else copied = JNI_TRUE;
        }
    }
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return copied;
}

/* (host, user, password, domain, isFileMap, paths): the given paths (full, or relative to \\host)
 * that exist. */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_isFilesExisting
  (JNIEnv *env, jobject self, jstring host, jstring user, jstring password, jstring domain,
   jboolean isFileMap, jobjectArray paths)
{
    strs a = { .n = 0 };
    const char *h = js(env, &a, host);
    jobject list = new_object(env, "java/util/ArrayList");
    jsize count = paths ? (*env)->GetArrayLength(env, paths) : 0;
    for (jsize i = 0; i < count; i++) {
        strs b = { .n = 0 };
        const char *p = js(env, &b, (jstring) (*env)->GetObjectArrayElement(env, paths, i));
        char full[PLEN], local[PLEN];
        struct stat st;
        if (p == NULL) continue;
        if (h && h[0] && p[0] != '\\' && p[0] != '/' && !(isalpha((unsigned char) p[0]) && p[1] == ':'))
            snprintf(full, sizeof full, "\\\\%s\\%s", h, p);
        else
            snprintf(full, sizeof full, "%s", p);
        if (map_path(env, full, local, sizeof local) == 0 && stat(local, &st) == 0) list_add(env, list, p);
        strs_free(&b);
    }
    strs_free(&a);
    return list;
}

/* Adds the .inf files under the folder local (shown as shown) to the list, depth first in name order. */
static void add_inf_files(JNIEnv *env, jobject list, const char *local, const char *shown, char sep)
{
    struct dirent **names;
    int n = scandir(local, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        const char *e = names[i]->d_name;
        if (strcmp(e, ".") != 0 && strcmp(e, "..") != 0) {
            char l[PLEN], s[PLEN], sepstr[2] = { sep, 0 };
            size_t len = strlen(e);
            snprintf(l, sizeof l, "%s/%s", local, e);
            snprintf(s, sizeof s, "%s%s%s", shown, shown[0] && shown[strlen(shown) - 1] == sep ? "" : sepstr, e);
            if (is_dir(l)) add_inf_files(env, list, l, s, sep);
            else if (len > 4 && strcasecmp(e + len - 4, ".inf") == 0) list_add(env, list, s);
        }
        free(names[i]);
    }
    if (n >= 0) free(names);
}

/* The caller passes the repositories' storage details as a JSON array (SAVE_LOCATION of each, or
 * of its STORAGE_DETAILS object as OSDAgentUtil.getStorageDetailsJSON builds them); a
 * plain path is taken as one folder. Lists every .inf file under them; SyMException when a folder
 * cannot be reached (53/67) or is missing (3). */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getDriverList
  (JNIEnv *env, jobject self, jstring details)
{
    strs a = { .n = 0 };
    const char *text = js(env, &a, details);
    jobject list = new_object(env, "java/util/ArrayList");
    const char *p = js_ws(text);
    int rc = p == NULL ? 87 : 0;
    char location[PLEN], local[PLEN];
    const char *one = p && *p == '{' ? p : NULL;
    const char *item = p && *p == '[' ? js_first(p) : one;
    if (p && *p != '[' && *p != '{') {
        snprintf(location, sizeof location, "%s", p);
        if ((rc = map_path(env, location, local, sizeof local)) == 0 && !is_dir(local)) rc = 3;
        if (rc == 0) add_inf_files(env, list, local, location, strchr(location, '\\') ? '\\' : '/');
    }
    for (; rc == 0 && item; item = one ? NULL : js_next(item)) {
        const char *stored = js_get(item, "STORAGE_DETAILS");
        if (!js_get_str(stored ? stored : item, "SAVE_LOCATION", location, sizeof location)) continue;
        if ((rc = map_path(env, location, local, sizeof local)) == 0 && !is_dir(local)) rc = 3;
        if (rc == 0) add_inf_files(env, list, local, location, strchr(location, '\\') ? '\\' : '/');
    }
    strs_free(&a);
    if (rc != 0) {
        throw_sym(env, rc);
        return NULL;
    }
    return list;
}

/* ------------------------------------------------------------------ drives */

/* Mount points of block devices; with free space ("path/,freeBytes") only the writable ones. */
static jobject mount_list(JNIEnv *env, int withFree)
{
    jobject list = new_object(env, "java/util/ArrayList");
    FILE *m = setmntent("/proc/mounts", "r");
    struct mntent *e;
    char seen[64][256];
    int nseen = 0;
    while (m && (e = getmntent(m)) != NULL) {
        struct statvfs vfs;
        int dup = 0;
        if (e->mnt_fsname[0] != '/' || !is_dir(e->mnt_dir) || statvfs(e->mnt_dir, &vfs) != 0 || vfs.f_blocks == 0) continue;
        if (withFree && access(e->mnt_dir, W_OK) != 0) continue;
        for (int i = 0; i < nseen; i++) dup |= strcmp(seen[i], e->mnt_dir) == 0;
        if (dup) continue;
        if (nseen < 64) snprintf(seen[nseen++], 256, "%s", e->mnt_dir);
        char entry[PLEN];
        const char *slash = e->mnt_dir[strlen(e->mnt_dir) - 1] == '/' ? "" : "/";
        if (withFree)
            snprintf(entry, sizeof entry, "%s%s,%llu", e->mnt_dir, slash, (unsigned long long) vfs.f_bavail * vfs.f_frsize);
        else
            snprintf(entry, sizeof entry, "%s%s", e->mnt_dir, slash);
        list_add(env, list, entry);
    }
    if (m) endmntent(m);
    return list;
}

/* This machine's writable disks as "path/,freeBytes" (the callers append a folder name to the path). */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getLocalDriveList
  (JNIEnv *env, jobject self)
{
    return mount_list(env, 1);
}

JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getDiskDrive
  (JNIEnv *env, jobject self)
{
    return mount_list(env, 0);
}

JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_checkDiskDrive
  (JNIEnv *env, jobject self, jstring driveName)
{
    strs a = { .n = 0 };
    char local[PLEN];
    jboolean found = map_path(env, js(env, &a, driveName), local, sizeof local) == 0 && is_dir(local);
    strs_free(&a);
    return found;
}

/* ------------------------------------------------------------------ machine and domain */

/* IsDomain/DomainName/DomainDNSName of the machine: the directory domain that lists it as a
 * computer, else this machine's workgroup. */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getMachineDomainDetails
  (JNIEnv *env, jobject self, jstring machineName)
{
    strs a = { .n = 0 };
    char machine[256], name[256], dns[256];
    const char *m = js(env, &a, machineName);
    if (m && m[0]) snprintf(machine, sizeof machine, "%s", m);
    else host_name(machine, sizeof machine);
    strs_free(&a);
    char *json = directory_json(env);
    int inDomain = find_computer_domain(json, machine, name, dns, sizeof name);
    free(json);
    if (!inDomain) {
        workgroup_name(name, sizeof name);
        dns[0] = 0;
    }
    jobject ht = new_object(env, "java/util/Hashtable");
    ht_put(env, ht, "IsDomain", inDomain ? "true" : "false");
    ht_put(env, ht, "DomainName", name);
    ht_put(env, ht, "DomainDNSName", dns);
    return ht;
}

/* The directory (served from this machine) is the domain's controller; SyMException 1355 when the
 * directory has no such domain. */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getDomainControllerDetails
  (JNIEnv *env, jobject self, jstring domainName)
{
    strs a = { .n = 0 };
    char name[256], dns[256], dc[256];
    char *json = directory_json(env);
    int found = find_domain(json, js(env, &a, domainName), name, dns, sizeof name);
    free(json);
    strs_free(&a);
    if (!found) {
        throw_sym(env, 1355);
        return NULL;
    }
    host_name(dc, sizeof dc);
    jobject ht = new_object(env, "java/util/Hashtable");
    ht_put(env, ht, "DomainControllerName", dc);
    ht_put(env, ht, "DomainName", name);
    ht_put(env, ht, "DomainDNSName", dns);
    return ht;
}

static void add_element(JNIEnv *env, jobject list, const char *name)
{
    jclass cls = (*env)->FindClass(env, "com/me/osd/winaccess/OSDNetworkElementProvider");
    if (cls == NULL) return;
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jobject nep;
    if (ctor != NULL) nep = (*env)->NewObject(env, cls, ctor);
    else {
        (*env)->ExceptionClear(env);
        nep = (*env)->AllocObject(env, cls);
    }
    jstring s = (*env)->NewStringUTF(env, name);
    (*env)->SetObjectField(env, nep, (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"), s);
    jclass lc = (*env)->GetObjectClass(env, list);
    (*env)->CallBooleanMethod(env, list, (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z"), nep);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, nep);
    (*env)->DeleteLocalRef(env, lc);
    (*env)->DeleteLocalRef(env, cls);
}

static int only_dirs(const struct dirent *e)
{
    return e->d_name[0] != '.' && strcasecmp(e->d_name, "local") != 0;
}

/* objType 1: the directory's domains and this machine's workgroup. objType 2: the computers of
 * the domain objName ("\\NAME"), for a workgroup the computers present in the shares root. */
JNIEXPORT jobject JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_addNEChildren
  (JNIEnv *env, jobject self, jstring dcName, jstring user, jstring password, jstring objName,
   jstring objPath, jint objType, jboolean overridePrimaryDC)
{
    strs a = { .n = 0 };
    const char *obj = js(env, &a, objName);
    char name[256], dns[256], root[PLEN], entry[512];
    char *json = directory_json(env);
    jobject list = NULL;
    if (objType == 1) {
        list = new_object(env, "java/util/ArrayList");
        for (const char *d = json ? js_first(js_get(json, "domains")) : NULL; d; d = js_next(d)) {
            if (js_get_str(d, "name", name, sizeof name)) add_element(env, list, name);
        }
        workgroup_name(name, sizeof name);
        add_element(env, list, name);
    } else if (objType == 2) {
        list = new_object(env, "java/util/ArrayList");
        const char *d = NULL;
        if (find_domain(json, obj, name, dns, sizeof name)) {
            for (d = js_first(js_get(json, "domains")); d; d = js_next(d)) {
                char n2[256] = "";
                js_get_str(d, "name", n2, sizeof n2);
                if (strcmp(n2, name) == 0) break;
            }
        }
        if (d != NULL) {
            for (const char *c = js_first(js_get(d, "computers")); c; c = js_next(c)) {
                if (js_get_str(c, "name", name, sizeof name)) {
                    snprintf(entry, sizeof entry, "\\\\%s", name);
                    add_element(env, list, entry);
                }
            }
        } else {
            struct dirent **names;
            shares_root(env, root, sizeof root);
            int n = scandir(root, &names, only_dirs, alphasort);
            for (int i = 0; i < n; i++) {
                char p[PLEN];
                snprintf(p, sizeof p, "%s/%s", root, names[i]->d_name);
                if (is_dir(p)) {
                    snprintf(entry, sizeof entry, "\\\\%s", names[i]->d_name);
                    add_element(env, list, entry);
                }
                free(names[i]);
            }
            if (n >= 0) free(names);
        }
    }
    free(json);
    strs_free(&a);
    if (list == NULL) throw_sym(env, 87);
    return list;
}

/* The machine's word size, 64 or 32. */
JNIEXPORT jint JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getOSValue
  (JNIEnv *env, jobject self)
{
    struct utsname u;
    if (uname(&u) != 0) {
        throw_sym(env, win_code(errno, 0));
        return -1;
    }
    return strstr(u.machine, "64") ? 64 : 32;
}

JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getSystemErrorMsg
  (JNIEnv *env, jobject self, jlong errNo)
{
    return (*env)->NewStringUTF(env, strerror((int) errNo));
}

/* ------------------------------------------------------------------ MST */

/* Callers: (msiPath, tempMsiPath, mstPath, properties, propertyNames). Writes the transform at
 * mstPath: the MSI it applies to and name=value for every listed property, in list order; 0. */
JNIEXPORT jlong JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_generateMST
  (JNIEnv *env, jobject self, jstring msiPath, jstring tempMsiPath, jstring mstPath, jobject props, jobject names)
{
    strs a = { .n = 0 };
    char msi[PLEN], mst[PLEN];
    const char *source = js(env, &a, msiPath);
    int rc = map_path(env, js(env, &a, tempMsiPath), msi, sizeof msi);
    if (rc == 0 && access(msi, R_OK) != 0) rc = win_code(errno, 0);
    if (rc == 0) rc = map_path(env, js(env, &a, mstPath), mst, sizeof mst);
    FILE *f = rc == 0 ? fopen(mst, "w") : NULL;
    if (rc == 0 && f == NULL) rc = win_code(errno, 1);
    if (f != NULL) {
        fprintf(f, "; OSD agent transform\nMSI=%s\n", S(source));
        jclass lc = (*env)->GetObjectClass(env, names);
        jclass hc = (*env)->GetObjectClass(env, props);
        jmethodID size = (*env)->GetMethodID(env, lc, "size", "()I");
        jmethodID get = (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;");
        jmethodID hget = (*env)->GetMethodID(env, hc, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
        jmethodID str = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/lang/Object"), "toString", "()Ljava/lang/String;");
        jint n = names ? (*env)->CallIntMethod(env, names, size) : 0;
        for (jint i = 0; i < n; i++) {
            strs b = { .n = 0 };
            jobject key = (*env)->CallObjectMethod(env, names, get, i);
            jobject value = key ? (*env)->CallObjectMethod(env, props, hget, key) : NULL;
            const char *k = key ? js(env, &b, (jstring) (*env)->CallObjectMethod(env, key, str)) : NULL;
            const char *v = value ? js(env, &b, (jstring) (*env)->CallObjectMethod(env, value, str)) : NULL;
            if (k) fprintf(f, "%s=%s\n", k, S(v));
            strs_free(&b);
        }
        if (fclose(f) != 0) rc = win_code(errno, 0);
    }
    strs_free(&a);
    if (rc != 0) throw_sym(env, rc);
    return rc;
}

/* ------------------------------------------------------------------ boot (PE) media and tools */

/* The tool kits installed under <server.home>/PETools, comma separated ("" when none). */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getPETools
  (JNIEnv *env, jobject self)
{
    char root[PLEN], out[PLEN] = "";
    struct dirent **names;
    pe_tools_root(env, root, sizeof root);
    int n = scandir(root, &names, NULL, alphasort);
    for (int i = 0; i < n; i++) {
        char p[PLEN];
        snprintf(p, sizeof p, "%s/%s", root, names[i]->d_name);
        if (names[i]->d_name[0] != '.' && strcmp(names[i]->d_name, "download") != 0 && is_dir(p))
            snprintf(out + strlen(out), sizeof out - strlen(out), "%s%s", out[0] ? "," : "", names[i]->d_name);
        free(names[i]);
    }
    if (n >= 0) free(names);
    return (*env)->NewStringUTF(env, out);
}

/* The folder <PETools>/<tool>/<version> of an installed WinPE kit (one holding a WinPE_* folder),
 * the highest in name order; null when none is installed. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getPEInstallPath
  (JNIEnv *env, jobject self)
{
    char root[PLEN], best[PLEN] = "";
    struct dirent **tools;
    pe_tools_root(env, root, sizeof root);
    int nt = scandir(root, &tools, NULL, alphasort);
    for (int i = 0; i < nt; i++) {
        char tool[PLEN];
        struct dirent **versions;
        snprintf(tool, sizeof tool, "%s/%s", root, tools[i]->d_name);
        int nv = tools[i]->d_name[0] == '.' ? -1 : scandir(tool, &versions, NULL, alphasort);
        for (int j = 0; j < nv; j++) {
            char version[PLEN];
            struct dirent **kits;
            snprintf(version, sizeof version, "%s/%s", tool, versions[j]->d_name);
            int nk = versions[j]->d_name[0] == '.' ? -1 : scandir(version, &kits, NULL, alphasort);
            for (int k = 0; k < nk; k++) {
                if (strncasecmp(kits[k]->d_name, "WinPE_", 6) == 0 && strcmp(version, best) > 0) snprintf(best, sizeof best, "%s", version);
                free(kits[k]);
            }
            if (nk >= 0) free(kits);
            free(versions[j]);
        }
        if (nv >= 0) free(versions);
        free(tools[i]);
    }
    if (nt >= 0) free(tools);
    return best[0] ? (*env)->NewStringUTF(env, best) : NULL;
}

static void kit_folder(char *out, size_t n, const char *base, jboolean isPE, jboolean isX64bit)
{
    snprintf(out, n, "%s/%s_%s", base, isPE ? "WinPE" : "Tools", isX64bit ? "amd64" : "x86");
}

/* Installs a kit as <PETools>/<toolName>/<version>/<WinPE|Tools>_<amd64|x86> (again when isForce)
 * and returns that folder. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_installPEtool
  (JNIEnv *env, jobject self, jstring toolName, jstring version, jboolean isPE, jboolean isX64bit, jboolean isForce)
{
    strs a = { .n = 0 };
    char root[PLEN], base[PLEN], kit[PLEN];
    const char *t = js(env, &a, toolName), *v = js(env, &a, version);
    int rc = 0;
    if (t == NULL || !t[0] || v == NULL || !v[0] || strchr(t, '/') || strchr(v, '/') || t[0] == '.' || v[0] == '.') rc = 87;
    else {
        pe_tools_root(env, root, sizeof root);
        snprintf(base, sizeof base, "%s/%s/%s", root, t, v);
        kit_folder(kit, sizeof kit, base, isPE, isX64bit);
        if (isForce && is_dir(kit) && rm_rf(kit) != 0) rc = win_code(errno, 1);
        if (rc == 0 && mkdirs(kit) != 0) rc = win_code(errno, 1);
    }
    strs_free(&a);
    if (rc != 0) {
        throw_sym(env, rc);
        return NULL;
    }
    return (*env)->NewStringUTF(env, kit);
}

/* Records a tool download request (id = its time in ms) under <PETools>/download, logs it in
 * logDir/PEToolDownload.log and returns the id. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_downloadPEtool
  (JNIEnv *env, jobject self, jstring logDir)
{
    strs a = { .n = 0 };
    char root[PLEN], file[PLEN], id[32];
    struct timespec ts;
    const char *log = js(env, &a, logDir);
    int rc = 0;
    clock_gettime(CLOCK_REALTIME, &ts);
    snprintf(id, sizeof id, "%lld", (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000);
    pe_tools_root(env, root, sizeof root);
    snprintf(file, sizeof file, "%s/download", root);
    if (mkdirs(file) != 0) rc = win_code(errno, 1);
    snprintf(file, sizeof file, "%s/download/%s.request", root, id);
    if (rc == 0 && append_line(file, "download requested") != 0) rc = win_code(errno, 0);
    if (rc == 0 && log && log[0]) {
        char local[PLEN];
        if (map_path(env, log, local, sizeof local) == 0 && mkdirs(local) == 0) {
            snprintf(file, sizeof file, "%s/PEToolDownload.log", local);
            append_line(file, "download %s requested", id);
        }
    }
    strs_free(&a);
    if (rc != 0) {
        throw_sym(env, rc);
        return NULL;
    }
    return (*env)->NewStringUTF(env, id);
}

/* COMPLETED when the kit folder exists in installDir, DOWNLOADING while the request is recorded,
 * else NOT_STARTED. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_getDownloadStatus
  (JNIEnv *env, jobject self, jstring installDir, jlong downloadId, jboolean isPE, jboolean isX64bit)
{
    strs a = { .n = 0 };
    char local[PLEN], kit[PLEN], root[PLEN], req[PLEN];
    const char *status = "NOT_STARTED";
    int rc = map_path(env, js(env, &a, installDir), local, sizeof local);
    strs_free(&a);
    if (rc != 0 && rc != 161) {
        throw_sym(env, rc);
        return NULL;
    }
    kit_folder(kit, sizeof kit, local, isPE, isX64bit);
    pe_tools_root(env, root, sizeof root);
    snprintf(req, sizeof req, "%s/download/%lld.request", root, (long long) downloadId);
    if (rc == 0 && is_dir(kit)) status = "COMPLETED";
    else if (access(req, F_OK) == 0) status = "DOWNLOADING";
    return (*env)->NewStringUTF(env, status);
}

/* Writes media settings into the media folder and a line into logDir/PEMedia.log. */
static void describe_media(JNIEnv *env, const char *media, const char *logDir, const char *what,
                           const char *drive, int type, int x64bit, int size)
{
    char file[PLEN], local[PLEN];
    snprintf(file, sizeof file, "%s/OSDMedia.ini", media);
    FILE *f = fopen(file, "w");
    if (f) {
        fprintf(f, "[Media]\nDrive=%s\nType=%d\nArchitecture=%s\nSize=%d\n", S(drive), type, x64bit ? "amd64" : "x86", size);
        fclose(f);
    }
    if (logDir && logDir[0] && map_path(env, logDir, local, sizeof local) == 0 && mkdirs(local) == 0) {
        snprintf(file, sizeof file, "%s/PEMedia.log", local);
        append_line(file, "%s %s", what, media);
    }
}

/* Builds the media at usbPath from the kit at toolPath (its WinPE_<arch> folder when present);
 * returns the media folder. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_createPEMedia
  (JNIEnv *env, jobject self, jstring usbPath, jstring drive, jint type, jint x64bit, jint size, jstring logDir, jstring toolPath)
{
    strs a = { .n = 0 };
    char media[PLEN], tool[PLEN], kit[PLEN];
    int rc = map_path(env, js(env, &a, usbPath), media, sizeof media);
    if (rc == 0) rc = map_path(env, js(env, &a, toolPath), tool, sizeof tool);
    if (rc == 0 && !is_dir(tool)) rc = 3;
    if (rc == 0) {
        kit_folder(kit, sizeof kit, tool, JNI_TRUE, x64bit != 0);
        if (copy_tree(is_dir(kit) ? kit : tool, media) != 0) rc = win_code(errno, 1);
        else describe_media(env, media, js(env, &a, logDir), "created", js(env, &a, drive), type, x64bit, size);
    }
    strs_free(&a);
    if (rc != 0) {
        throw_sym(env, rc);
        return NULL;
    }
    return (*env)->NewStringUTF(env, media);
}

/* Adds the drivers (files or folders) to the media's Drivers folder; returns the media folder. */
JNIEXPORT jstring JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_modifyPEMedia
  (JNIEnv *env, jobject self, jstring usbPath, jstring drive, jint type, jint x64bit, jint capacity,
   jstring logDir, jobjectArray drivers, jstring toolPath)
{
    strs a = { .n = 0 };
    char media[PLEN], dir[PLEN];
    int rc = map_path(env, js(env, &a, usbPath), media, sizeof media);
    if (rc == 0 && !is_dir(media)) rc = 3;
    snprintf(dir, sizeof dir, "%s/Drivers", media);
    if (rc == 0 && mkdirs(dir) != 0) rc = win_code(errno, 1);
    jsize n = drivers ? (*env)->GetArrayLength(env, drivers) : 0;
    for (jsize i = 0; rc == 0 && i < n; i++) {
        strs b = { .n = 0 };
        char src[PLEN], dst[PLEN];
        const char *d = js(env, &b, (jstring) (*env)->GetObjectArrayElement(env, drivers, i));
        if (d && d[0] && (rc = map_path(env, d, src, sizeof src)) == 0) {
            snprintf(dst, sizeof dst, "%s/%s", dir, base_name(src));
            if (copy_tree(src, dst) != 0) rc = win_code(errno, 0);
        }
        strs_free(&b);
    }
    if (rc == 0) describe_media(env, media, js(env, &a, logDir), "modified", js(env, &a, drive), type, x64bit, capacity);
    strs_free(&a);
    if (rc != 0) {
        throw_sym(env, rc);
        return NULL;
    }
    return (*env)->NewStringUTF(env, media);
}

/* Copies the media at usbPath to destPath, with the OSDCustomization folder inside it. */
JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_copyPEMedia
  (JNIEnv *env, jobject self, jstring customization, jstring usbPath, jint size, jboolean bResize,
   jstring destPath, jint x64bit, jint type)
{
    strs a = { .n = 0 };
    char src[PLEN], dst[PLEN], cust[PLEN], target[PLEN];
    const char *c = js(env, &a, customization);
    int ok = map_path(env, js(env, &a, usbPath), src, sizeof src) == 0 && is_dir(src)
             && map_path(env, js(env, &a, destPath), dst, sizeof dst) == 0 && copy_tree(src, dst) == 0;
    if (ok && c && c[0] && map_path(env, c, cust, sizeof cust) == 0 && is_dir(cust)) {
        snprintf(target, sizeof target, "%s/OSDCustomization", dst);
        ok = copy_tree(cust, target) == 0;
    }
    strs_free(&a);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_deletePEMedia
  (JNIEnv *env, jobject self, jstring mediaPath)
{
    strs a = { .n = 0 };
    char media[PLEN];
    int ok = map_path(env, js(env, &a, mediaPath), media, sizeof media) == 0 && is_dir(media) && rm_rf(media) == 0;
    strs_free(&a);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* The media mounted at drivePath goes away (the folder is removed) when mediaVolume exists. */
JNIEXPORT jboolean JNICALL Java_com_me_osd_winaccess_OSDWinAccessProvider_unMountPEMedia
  (JNIEnv *env, jobject self, jstring mediaVolume, jstring drivePath)
{
    strs a = { .n = 0 };
    char volume[PLEN], mount[PLEN];
    struct stat st;
    int ok = map_path(env, js(env, &a, mediaVolume), volume, sizeof volume) == 0 && stat(volume, &st) == 0
             && map_path(env, js(env, &a, drivePath), mount, sizeof mount) == 0 && is_dir(mount) && rm_rf(mount) == 0;
    strs_free(&a);
    return ok ? JNI_TRUE : JNI_FALSE;
}
