/* Stand-in for the app's native library ijnvcorelib (not the real one): it speaks the plain wire format described in stubs/README.md. */

/*
 * Three kinds of link, each a TCP connection plus a reader thread that turns the peer's event
 * frames into calls of GlobalApplication's static callbacks:
 *   session (CATSEYE_*, one per index)  -> catseye_native_callback(0, what, split, count, app)
 *   viewer  (VIEWER_*,  one per index)  -> viewer_native_callback(index, what, split, count, app)
 *   RTSP    (RTSP_*,    one at a time)  -> rtsp_native_callback(what, split, app)
 *
 * Wire format, big-endian:
 *   request (library to peer): int32 code, int32 length, length bytes (UTF-8 or raw)
 *   event   (peer to library): int32 what, int32 count, then count elements, each
 *                              'I' int32 value  (java.lang.Integer)  or
 *                              'S' int32 length, bytes  (byte[])
 *
 * Locking: g_lock guards the slot table and every link's refs, app and stopping fields. It is
 * never held while a callback runs or while a socket is read or written, because the Java side
 * calls CONTROL / DETACH / ATTACH from inside callbacks.
 *
 * Lifetime: a link is reference counted (its slot, its reader thread, each CONTROL in progress,
 * each pending viewer timeout). The socket is shut down when the link leaves its slot (that wakes
 * the reader) and closed when the last reference goes.
 */

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define GA(name) Java_kr_co_dalritec_catseyemanager_GlobalApplication_##name

#ifndef MSG_NOSIGNAL
#define MSG_NOSIGNAL 0
#endif

#define PROTOCOL_VERSION "1.0.0"

#define MAX_ELEMENT_BYTES (64 * 1024 * 1024) /* largest 'S' element accepted */
#define MAX_ELEMENTS (1024 * 1024)           /* most elements in one event */

#define CONNECT_TIMEOUT_MS 3000 /* session and viewer */
#define PROBE_TIMEOUT_MS 1000   /* VIEWER_CHECKER */
#define RTSP_TIMEOUT_MS 2000
#define VIRTUAL_TIMEOUT_MS 500 /* virtual viewer: RTS_CONNECT_UDP/RELAY -> *_TIMEOUT */
#define DETACH_REPORT_MS 20    /* viewer DETACH after VIEWER_DETACH / a failed attach */

/* Session events (ServerEventType) */
#define EV_ATTACH 0
#define EV_DETACH 1
#define EV_DISCONNECTED 4
#define EV_CONNECT_FAILED 5

/* Camera events and commands (CameraEvent, CameraCommand) */
#define CAM_ATTACH 0
#define CAM_DETACH 1
#define CAM_UDP_TIMEOUT 44
#define CAM_RELAY_TIMEOUT 45
#define CMD_CONNECT_UDP 48
#define CMD_CONNECT_RELAY 49

/* StreamMode values returned by VIEWER_CHECKER */
#define MODE_INT_TCP 1
#define MODE_EXT_TCP 3
#define MODE_EXT_UDP 4
#define MODE_RELAY 5

enum kind { SESSION, VIEWER, RTSP };

struct link;

struct slot {
    int used;
    enum kind kind;
    int index;
    unsigned gen;      /* viewer: bumped on every attach and detach of this index */
    struct link *link; /* NULL when nothing is attached */
};

struct link {
    struct slot *slot;
    enum kind kind;
    int index;
    int fd;              /* -1 for a virtual viewer (UDP / relay mode) */
    jobject app;         /* global ref to the GlobalApplication to call back */
    int refs;            /* under g_lock */
    int stopping;        /* under g_lock: set once, when the link leaves its slot */
    int has_reader;      /* under g_lock */
    int reader_detaches; /* under g_lock: nobody joins the reader; it detaches itself */
    pthread_t reader;
    pthread_mutex_t send_lock; /* one frame at a time on the socket */
};

#define MAX_SLOTS 64
static struct slot g_slots[MAX_SLOTS];
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* Cached in JNI_OnLoad: FindClass on a native thread would use another class loader. */
static JavaVM *g_vm;
static jclass g_app_class;
static jmethodID g_session_cb, g_viewer_cb, g_rtsp_cb;
static jclass g_object_class, g_integer_class;
static jmethodID g_integer_value_of;
static jmethodID g_string_get_bytes; /* String.getBytes(Charset) */
static jobject g_utf8;               /* StandardCharsets.UTF_8 */

/* ---------------------------------------------------------------------------------------- */
/* JNI helpers                                                                               */

static void clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jclass global_class(JNIEnv *env, const char *name)
{
    jclass local = (*env)->FindClass(env, name);
    jclass global;
    if (local == NULL) {
        clear_exception(env);
        fprintf(stderr, "ijnvcorelib: class %s not found\n", name);
        return NULL;
    }
    global = (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static jmethodID static_method(JNIEnv *env, jclass cls, const char *name, const char *sig)
{
    jmethodID id;
    if (cls == NULL)
        return NULL;
    id = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (id == NULL) {
        clear_exception(env);
        fprintf(stderr, "ijnvcorelib: method %s%s not found\n", name, sig);
    }
    return id;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *env;
    jclass charsets, string_class;
    jfieldID utf8_field;

    (void)reserved;
    g_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;

    g_app_class = global_class(env, "kr/co/dalritec/catseyemanager/GlobalApplication");
    g_session_cb = static_method(env, g_app_class, "catseye_native_callback",
                                 "(II[Ljava/lang/Object;ILjava/lang/Object;)V");
    g_viewer_cb = static_method(env, g_app_class, "viewer_native_callback",
                                "(II[Ljava/lang/Object;ILjava/lang/Object;)V");
    g_rtsp_cb = static_method(env, g_app_class, "rtsp_native_callback",
                              "(I[Ljava/lang/Object;Ljava/lang/Object;)V");

    g_object_class = global_class(env, "java/lang/Object");
    g_integer_class = global_class(env, "java/lang/Integer");
    g_integer_value_of = static_method(env, g_integer_class, "valueOf", "(I)Ljava/lang/Integer;");

    string_class = (*env)->FindClass(env, "java/lang/String");
    g_string_get_bytes = (*env)->GetMethodID(env, string_class, "getBytes",
                                             "(Ljava/nio/charset/Charset;)[B");
    charsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
    utf8_field = (*env)->GetStaticFieldID(env, charsets, "UTF_8", "Ljava/nio/charset/Charset;");
    {
        jobject utf8 = (*env)->GetStaticObjectField(env, charsets, utf8_field);
        g_utf8 = (*env)->NewGlobalRef(env, utf8);
        (*env)->DeleteLocalRef(env, utf8);
    }
    (*env)->DeleteLocalRef(env, charsets);
    (*env)->DeleteLocalRef(env, string_class);
    clear_exception(env);

    if (g_object_class == NULL || g_integer_class == NULL || g_integer_value_of == NULL ||
        g_string_get_bytes == NULL || g_utf8 == NULL)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

/* Attaches a native thread to the JVM (as a daemon, so a blocked reader never keeps it alive). */
static JNIEnv *attach_thread(const char *name)
{
    JNIEnv *env = NULL;
    JavaVMAttachArgs args;
    args.version = JNI_VERSION_1_6;
    args.name = (char *)name;
    args.group = NULL;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
        return NULL;
    return env;
}

static void detach_thread(void)
{
    (*g_vm)->DetachCurrentThread(g_vm);
}

/* The UTF-8 bytes of a Java string (proper UTF-8, not JNI's modified form), malloc'd.
 * A null string gives NULL with *len = 0. */
static char *utf8_bytes(JNIEnv *env, jstring s, int *len)
{
    jbyteArray arr;
    char *buf;
    *len = 0;
    if (s == NULL)
        return NULL;
    arr = (*env)->CallObjectMethod(env, s, g_string_get_bytes, g_utf8);
    if ((*env)->ExceptionCheck(env) || arr == NULL) {
        clear_exception(env);
        return NULL;
    }
    *len = (*env)->GetArrayLength(env, arr);
    buf = malloc(*len + 1);
    if (buf != NULL) {
        (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)buf);
        buf[*len] = 0;
    } else {
        *len = 0;
    }
    (*env)->DeleteLocalRef(env, arr);
    return buf;
}

/* A C copy of a Java string (for host names and URLs), malloc'd; NULL for a null string. */
static char *c_string(JNIEnv *env, jstring s)
{
    const char *chars;
    char *copy;
    if (s == NULL)
        return NULL;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    if (chars == NULL) {
        clear_exception(env);
        return NULL;
    }
    copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

/* Object[] with one byte[] holding text, or an empty Object[] for NULL text. */
static jobjectArray text_split(JNIEnv *env, const char *text)
{
    jobjectArray split = (*env)->NewObjectArray(env, text ? 1 : 0, g_object_class, NULL);
    if (split != NULL && text != NULL) {
        jsize n = (jsize)strlen(text);
        jbyteArray bytes = (*env)->NewByteArray(env, n);
        if (bytes != NULL) {
            (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)text);
            (*env)->SetObjectArrayElement(env, split, 0, bytes);
            (*env)->DeleteLocalRef(env, bytes);
        }
    }
    clear_exception(env);
    return split;
}

/* Calls the callback for a link kind. index is the viewer index (message_nchar). */
static void deliver(JNIEnv *env, enum kind kind, int index, jint what, jobjectArray split,
                    jint count, jobject app)
{
    if (g_app_class == NULL)
        return;
    switch (kind) {
    case SESSION:
        if (g_session_cb != NULL)
            (*env)->CallStaticVoidMethod(env, g_app_class, g_session_cb, (jint)0, what, split,
                                         count, app);
        break;
    case VIEWER:
        if (g_viewer_cb != NULL)
            (*env)->CallStaticVoidMethod(env, g_app_class, g_viewer_cb, (jint)index, what,
                                         split, count, app);
        break;
    case RTSP:
        if (g_rtsp_cb != NULL)
            (*env)->CallStaticVoidMethod(env, g_app_class, g_rtsp_cb, what, split, app);
        break;
    }
    clear_exception(env); /* one bad callback must not stop the reader */
}

/* Reports an event made here (not read from the peer): split is text or empty. */
static void report(JNIEnv *env, enum kind kind, int index, jint what, const char *text,
                   jobject app)
{
    jobjectArray split = text_split(env, text);
    if (split == NULL)
        return;
    deliver(env, kind, index, what, split, text ? 1 : 0, app);
    (*env)->DeleteLocalRef(env, split);
}

/* ---------------------------------------------------------------------------------------- */
/* Sockets                                                                                   */

static void sleep_ms(int ms)
{
    struct timespec ts;
    ts.tv_sec = ms / 1000;
    ts.tv_nsec = (long)(ms % 1000) * 1000000L;
    while (nanosleep(&ts, &ts) != 0 && errno == EINTR)
        ;
}

/* TCP connect with a timeout; returns a blocking socket or -1. */
static int connect_to(const char *host, int port, int timeout_ms)
{
    struct addrinfo hints, *res, *ai;
    char port_text[16];
    int fd = -1;

    if (host == NULL || host[0] == 0 || port <= 0 || port > 65535)
        return -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port_text, sizeof port_text, "%d", port);
    if (getaddrinfo(host, port_text, &hints, &res) != 0)
        return -1;

    for (ai = res; ai != NULL; ai = ai->ai_next) {
        int flags, err = 0, one = 1;
        socklen_t err_len = sizeof err;

        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0)
            continue;
        flags = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, flags | O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            struct pollfd p;
            int r;
            if (errno != EINPROGRESS) {
                close(fd);
                fd = -1;
                continue;
            }
            p.fd = fd;
            p.events = POLLOUT;
            do
                r = poll(&p, 1, timeout_ms);
            while (r < 0 && errno == EINTR);
            if (r <= 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &err_len) != 0 || err != 0) {
                close(fd);
                fd = -1;
                continue;
            }
        }
        fcntl(fd, F_SETFL, flags);
        setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
        break;
    }
    freeaddrinfo(res);
    return fd;
}

/* Reads exactly n bytes; 0 on success, -1 at end of stream or on error. */
static int read_full(int fd, void *buf, size_t n)
{
    char *p = buf;
    while (n > 0) {
        ssize_t r = recv(fd, p, n, 0);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0)
            return -1;
        p += r;
        n -= (size_t)r;
    }
    return 0;
}

static int read_int32(int fd, int32_t *value)
{
    unsigned char b[4];
    if (read_full(fd, b, 4) != 0)
        return -1;
    *value = (int32_t)((uint32_t)b[0] << 24 | (uint32_t)b[1] << 16 | (uint32_t)b[2] << 8 |
                       (uint32_t)b[3]);
    return 0;
}

static void put_int32(unsigned char *p, int32_t value)
{
    uint32_t v = (uint32_t)value;
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

/* Reads one element and returns it as a local ref (Integer or byte[]); NULL on error. */
static jobject read_element(JNIEnv *env, int fd)
{
    unsigned char type;
    int32_t value;
    jobject obj = NULL;

    if (read_full(fd, &type, 1) != 0 || read_int32(fd, &value) != 0)
        return NULL;
    if (type == 'I') {
        obj = (*env)->CallStaticObjectMethod(env, g_integer_class, g_integer_value_of, (jint)value);
    } else if (type == 'S') {
        char *buf;
        if (value < 0 || value > MAX_ELEMENT_BYTES) {
            fprintf(stderr, "ijnvcorelib: element of %d bytes rejected\n", (int)value);
            return NULL;
        }
        buf = malloc(value > 0 ? (size_t)value : 1);
        if (buf == NULL)
            return NULL;
        if (read_full(fd, buf, (size_t)value) == 0) {
            obj = (*env)->NewByteArray(env, value);
            if (obj != NULL)
                (*env)->SetByteArrayRegion(env, obj, 0, value, (const jbyte *)buf);
        }
        free(buf);
    } else {
        fprintf(stderr, "ijnvcorelib: unknown element type 0x%02x\n", type);
    }
    if ((*env)->ExceptionCheck(env)) {
        clear_exception(env);
        if (obj != NULL)
            (*env)->DeleteLocalRef(env, obj);
        obj = NULL;
    }
    return obj;
}

/* Reads one event frame into a new Object[]; NULL at end of stream or on a bad frame. */
static jobjectArray read_event(JNIEnv *env, int fd, jint *what, jint *count)
{
    int32_t w, n, i;
    jobjectArray split;

    if (read_int32(fd, &w) != 0 || read_int32(fd, &n) != 0)
        return NULL;
    if (n < 0 || n > MAX_ELEMENTS) {
        fprintf(stderr, "ijnvcorelib: event %d with %d elements rejected\n", (int)w, (int)n);
        return NULL;
    }
    split = (*env)->NewObjectArray(env, n, g_object_class, NULL);
    if (split == NULL) {
        clear_exception(env);
        return NULL;
    }
    for (i = 0; i < n; i++) {
        jobject element = read_element(env, fd);
        if (element == NULL) {
            (*env)->DeleteLocalRef(env, split);
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, split, i, element);
        (*env)->DeleteLocalRef(env, element);
    }
    *what = w;
    *count = n;
    return split;
}

/* ---------------------------------------------------------------------------------------- */
/* Links and slots                                                                           */

/* Finds the slot of (kind, index); with create, makes one. Under g_lock. */
static struct slot *find_slot(enum kind kind, int index, int create)
{
    int i;
    struct slot *free_slot = NULL;
    for (i = 0; i < MAX_SLOTS; i++) {
        struct slot *s = &g_slots[i];
        if (s->used && s->kind == kind && s->index == index)
            return s;
        if (!s->used && free_slot == NULL)
            free_slot = s;
    }
    if (!create || free_slot == NULL)
        return NULL;
    memset(free_slot, 0, sizeof *free_slot);
    free_slot->used = 1;
    free_slot->kind = kind;
    free_slot->index = index;
    return free_slot;
}

static struct link *link_new(JNIEnv *env, enum kind kind, int index, int fd, jobject app)
{
    struct link *l = calloc(1, sizeof *l);
    if (l == NULL)
        return NULL;
    l->kind = kind;
    l->index = index;
    l->fd = fd;
    l->app = app ? (*env)->NewGlobalRef(env, app) : NULL;
    l->refs = 1;
    pthread_mutex_init(&l->send_lock, NULL);
    return l;
}

static void link_unref(JNIEnv *env, struct link *l)
{
    int last;
    pthread_mutex_lock(&g_lock);
    last = --l->refs == 0;
    pthread_mutex_unlock(&g_lock);
    if (!last)
        return;
    if (l->fd >= 0)
        close(l->fd);
    if (l->app != NULL)
        (*env)->DeleteGlobalRef(env, l->app);
    pthread_mutex_destroy(&l->send_lock);
    free(l);
}

/* Puts a new link (holding one reference, the caller's) into its slot, which then holds
 * another. Under g_lock. */
static void install_locked(struct slot *s, struct link *l)
{
    s->link = l;
    l->slot = s;
    l->refs++;
}

/* Takes the link out of its slot and shuts its socket (the reader wakes). The slot's reference
 * passes to the caller. Returns 1 if the caller must join the reader thread. Under g_lock. */
static int unlink_locked(struct link *l)
{
    l->slot->link = NULL;
    l->stopping = 1;
    if (l->fd >= 0)
        shutdown(l->fd, SHUT_RDWR);
    if (!l->has_reader)
        return 0;
    if (pthread_equal(l->reader, pthread_self())) {
        l->reader_detaches = 1; /* called from inside one of its own callbacks */
        return 0;
    }
    return 1;
}

/* Finishes what unlink_locked began: waits for the reader and drops the slot's reference. */
static void finish_unlink(JNIEnv *env, struct link *l, int join)
{
    if (join)
        pthread_join(l->reader, NULL);
    link_unref(env, l);
}

/* Stops whatever link (kind, index) has, without reporting anything. */
static void stop_silently(JNIEnv *env, enum kind kind, int index)
{
    struct slot *s;
    struct link *l = NULL;
    int join = 0;
    pthread_mutex_lock(&g_lock);
    s = find_slot(kind, index, 0);
    if (s != NULL && s->link != NULL) {
        l = s->link;
        join = unlink_locked(l);
    }
    pthread_mutex_unlock(&g_lock);
    if (l != NULL)
        finish_unlink(env, l, join);
}

/* The attached link of (kind, index) with a reference for the caller, or NULL. */
static struct link *take_link(enum kind kind, int index)
{
    struct slot *s;
    struct link *l = NULL;
    pthread_mutex_lock(&g_lock);
    s = find_slot(kind, index, 0);
    if (s != NULL && s->link != NULL && !s->link->stopping) {
        l = s->link;
        l->refs++;
    }
    pthread_mutex_unlock(&g_lock);
    return l;
}

/* A local ref to the link's current app, or NULL once the link is stopping. */
static jobject app_of(JNIEnv *env, struct link *l)
{
    jobject app = NULL;
    pthread_mutex_lock(&g_lock);
    if (!l->stopping && l->app != NULL)
        app = (*env)->NewLocalRef(env, l->app);
    pthread_mutex_unlock(&g_lock);
    return app;
}

/* Sends one request frame; 0 on success, -1 on failure. */
static int send_frame(struct link *l, jint code, const char *payload, int len)
{
    unsigned char *frame = malloc(8 + (size_t)len);
    size_t left = 8 + (size_t)len;
    unsigned char *p = frame;
    int result = 0;

    if (frame == NULL)
        return -1;
    put_int32(frame, code);
    put_int32(frame + 4, len);
    if (len > 0)
        memcpy(frame + 8, payload, (size_t)len);

    pthread_mutex_lock(&l->send_lock);
    while (left > 0) {
        ssize_t r = send(l->fd, p, left, MSG_NOSIGNAL);
        if (r < 0 && errno == EINTR)
            continue;
        if (r <= 0) {
            result = -1;
            break;
        }
        p += r;
        left -= (size_t)r;
    }
    pthread_mutex_unlock(&l->send_lock);
    free(frame);
    return result;
}

/* ---------------------------------------------------------------------------------------- */
/* Reader thread                                                                             */

static void *reader_main(void *arg)
{
    struct link *l = arg;
    char name[48];
    JNIEnv *env;
    int peer_closed, detach_self;
    jobject app = NULL;

    snprintf(name, sizeof name, "ijnvcorelib-%s-%d",
             l->kind == SESSION ? "session" : l->kind == VIEWER ? "viewer" : "rtsp", l->index);
    env = attach_thread(name);
    if (env == NULL) {
        fprintf(stderr, "ijnvcorelib: AttachCurrentThread failed\n");
        return NULL; /* cannot happen in practice; the link then just leaks */
    }

    for (;;) {
        jint what = 0, count = 0;
        jobjectArray split = read_event(env, l->fd, &what, &count);
        jobject current;
        if (split == NULL)
            break;
        current = app_of(env, l);
        if (current != NULL) {
            /* An event without elements reaches Java as a null split, as the parsers expect
               for a refused request ("returns null when v is null"). */
            deliver(env, l->kind, l->index, what, count == 0 ? NULL : split, count, current);
            (*env)->DeleteLocalRef(env, current);
        }
        (*env)->DeleteLocalRef(env, split);
    }

    /* The stream ended. If no DETACH / STOP asked for it, the peer closed: clean up here. */
    pthread_mutex_lock(&g_lock);
    peer_closed = !l->stopping;
    if (peer_closed) {
        unlink_locked(l);
        l->reader_detaches = 1;
        if (l->app != NULL)
            app = (*env)->NewLocalRef(env, l->app);
    }
    detach_self = l->reader_detaches;
    pthread_mutex_unlock(&g_lock);

    if (peer_closed) {
        if (l->kind == SESSION)
            report(env, SESSION, l->index, EV_DISCONNECTED, NULL, app);
        else if (l->kind == VIEWER)
            report(env, VIEWER, l->index, CAM_DETACH, NULL, app);
        if (app != NULL)
            (*env)->DeleteLocalRef(env, app);
        link_unref(env, l); /* the slot's reference */
    }
    if (detach_self)
        pthread_detach(pthread_self());
    link_unref(env, l); /* the reader's reference */
    detach_thread();
    return NULL;
}

/* Starts the reader unless the link was stopped meanwhile (e.g. from inside the ATTACH
 * callback). */
static void start_reader(struct link *l)
{
    pthread_t t;
    pthread_mutex_lock(&g_lock);
    if (!l->stopping) {
        l->refs++;
        if (pthread_create(&t, NULL, reader_main, l) == 0) {
            l->reader = t;
            l->has_reader = 1;
        } else {
            l->refs--;
            fprintf(stderr, "ijnvcorelib: cannot start a reader thread\n");
        }
    }
    pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------------------------------- */
/* Session                                                                                   */

JNIEXPORT jint JNICALL GA(CATSEYE_1ATTACH)(JNIEnv *env, jclass cls, jint index, jstring ip,
                                           jint port, jobject app)
{
    struct slot *s;
    struct link *l;
    char *host;
    int fd, already = 0;

    (void)cls;
    /* Already connected: keep the link, call back the new app from now on. */
    pthread_mutex_lock(&g_lock);
    s = find_slot(SESSION, index, 1);
    if (s != NULL && s->link != NULL) {
        l = s->link;
        if (l->app != NULL)
            (*env)->DeleteGlobalRef(env, l->app);
        l->app = app ? (*env)->NewGlobalRef(env, app) : NULL;
        already = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (s == NULL)
        return -1;
    if (already) {
        report(env, SESSION, index, EV_ATTACH, PROTOCOL_VERSION, app);
        return 0;
    }

    host = c_string(env, ip);
    fd = connect_to(host, port, CONNECT_TIMEOUT_MS);
    free(host);
    if (fd < 0) {
        report(env, SESSION, index, EV_CONNECT_FAILED, NULL, app);
        return -1;
    }

    l = link_new(env, SESSION, index, fd, app);
    if (l == NULL) {
        close(fd);
        report(env, SESSION, index, EV_CONNECT_FAILED, NULL, app);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    if (s->link != NULL) {
        /* Another attach of this index connected first: use that one. */
        struct link *other = s->link;
        if (other->app != NULL)
            (*env)->DeleteGlobalRef(env, other->app);
        other->app = app ? (*env)->NewGlobalRef(env, app) : NULL;
        already = 1;
    } else {
        install_locked(s, l);
    }
    pthread_mutex_unlock(&g_lock);

    report(env, SESSION, index, EV_ATTACH, PROTOCOL_VERSION, app);
    if (!already)
        start_reader(l);
    link_unref(env, l);
    return 0;
}

JNIEXPORT jint JNICALL GA(CATSEYE_1DETACH)(JNIEnv *env, jclass cls, jint index)
{
    struct slot *s;
    struct link *l = NULL;
    int join = 0;

    (void)cls;
    pthread_mutex_lock(&g_lock);
    s = find_slot(SESSION, index, 0);
    if (s != NULL && s->link != NULL) {
        l = s->link;
        join = unlink_locked(l);
    }
    pthread_mutex_unlock(&g_lock);
    if (l == NULL)
        return 0; /* nothing attached: nothing to report */

    if (join)
        pthread_join(l->reader, NULL);
    report(env, SESSION, index, EV_DETACH, NULL, l->app);
    link_unref(env, l);
    return 0;
}

JNIEXPORT jint JNICALL GA(CATSEYE_1CONTROL)(JNIEnv *env, jclass cls, jint index, jint code,
                                            jstring payload, jint nchar)
{
    struct link *l = take_link(SESSION, index);
    char *bytes;
    int len, result;

    (void)cls;
    (void)nchar; /* the frame carries the UTF-8 byte length */
    if (l == NULL)
        return -1;
    bytes = utf8_bytes(env, payload, &len);
    result = send_frame(l, code, bytes, len);
    free(bytes);
    link_unref(env, l);
    return result;
}

/* ---------------------------------------------------------------------------------------- */
/* Viewer                                                                                    */

struct delayed_report {
    int index;
    unsigned gen; /* delivered only if the index was not attached or detached since */
    jint what;
    struct link *link; /* timeouts: delivered only while this virtual viewer is attached */
    jobject app;       /* DETACH: global ref */
};

static void *delayed_report_main(void *arg)
{
    struct delayed_report *d = arg;
    JNIEnv *env = attach_thread("ijnvcorelib-viewer-report");
    jobject app = NULL;

    if (env == NULL)
        return NULL;
    sleep_ms(d->link != NULL ? VIRTUAL_TIMEOUT_MS : DETACH_REPORT_MS);

    pthread_mutex_lock(&g_lock);
    if (d->link != NULL) {
        if (!d->link->stopping && d->link->app != NULL)
            app = (*env)->NewLocalRef(env, d->link->app);
    } else {
        struct slot *s = find_slot(VIEWER, d->index, 0);
        if (s != NULL && s->gen == d->gen && s->link == NULL && d->app != NULL)
            app = (*env)->NewLocalRef(env, d->app);
    }
    pthread_mutex_unlock(&g_lock);

    if (app != NULL) {
        report(env, VIEWER, d->index, d->what, NULL, app);
        (*env)->DeleteLocalRef(env, app);
    }
    if (d->link != NULL)
        link_unref(env, d->link);
    if (d->app != NULL)
        (*env)->DeleteGlobalRef(env, d->app);
    free(d);
    detach_thread();
    return NULL;
}

static void start_delayed_report(struct delayed_report *d)
{
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &attr, delayed_report_main, d) != 0) {
        fprintf(stderr, "ijnvcorelib: cannot start a report thread\n");
        /* d (and its references) leak; this only happens when threads run out */
    }
    pthread_attr_destroy(&attr);
}

/* DETACH for a viewer index, a moment later on another thread, so that the caller of
 * VIEWER_DETACH / VIEWER_ATTACH has returned first. */
static void report_detach_later(JNIEnv *env, int index, unsigned gen, jobject app)
{
    struct delayed_report *d = calloc(1, sizeof *d);
    if (d == NULL)
        return;
    d->index = index;
    d->gen = gen;
    d->what = CAM_DETACH;
    d->app = app ? (*env)->NewGlobalRef(env, app) : NULL;
    start_delayed_report(d);
}

/* Virtual viewer: RTS_UDP_TIMEOUT / RTS_RELAY_TIMEOUT after a while. Takes over the caller's
 * reference to l. */
static void report_timeout_later(struct link *l, jint what)
{
    struct delayed_report *d = calloc(1, sizeof *d);
    if (d == NULL)
        return;
    d->index = l->index;
    d->what = what;
    d->link = l;
    start_delayed_report(d);
}

JNIEXPORT jint JNICALL GA(VIEWER_1ATTACH)(JNIEnv *env, jclass cls, jint index, jstring ip,
                                          jint port, jint channel, jobject app)
{
    struct slot *s;
    struct link *l, *old = NULL;
    char *host;
    unsigned gen = 0;
    int fd = -1, join = 0, virtual_viewer, installed = 0;

    (void)cls;
    (void)channel;
    /* An index already attached is detached first, without a report. */
    pthread_mutex_lock(&g_lock);
    s = find_slot(VIEWER, index, 1);
    if (s != NULL) {
        gen = ++s->gen;
        if (s->link != NULL) {
            old = s->link;
            join = unlink_locked(old);
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (s == NULL)
        return -1;
    if (old != NULL)
        finish_unlink(env, old, join);

    host = c_string(env, ip);
    virtual_viewer = host != NULL && strcmp(host, "255.255.255.255") == 0;
    if (!virtual_viewer)
        fd = connect_to(host, port, CONNECT_TIMEOUT_MS);
    free(host);
    if (!virtual_viewer && fd < 0) {
        report_detach_later(env, index, gen, app);
        return -1;
    }

    l = link_new(env, VIEWER, index, fd, app);
    if (l == NULL) {
        if (fd >= 0)
            close(fd);
        report_detach_later(env, index, gen, app);
        return -1;
    }
    pthread_mutex_lock(&g_lock);
    if (s->gen == gen && s->link == NULL) {
        install_locked(s, l);
        installed = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (!installed) { /* attached or detached again while connecting: that call wins */
        link_unref(env, l);
        return -1;
    }

    report(env, VIEWER, index, CAM_ATTACH, NULL, app);
    if (!virtual_viewer)
        start_reader(l);
    link_unref(env, l);
    return 0;
}

JNIEXPORT jint JNICALL GA(VIEWER_1DETACH)(JNIEnv *env, jclass cls, jint index)
{
    struct slot *s;
    struct link *l = NULL;
    unsigned gen = 0;
    int join = 0;

    (void)cls;
    pthread_mutex_lock(&g_lock);
    s = find_slot(VIEWER, index, 0);
    if (s != NULL) {
        gen = ++s->gen;
        if (s->link != NULL) {
            l = s->link;
            join = unlink_locked(l);
        }
    }
    pthread_mutex_unlock(&g_lock);
    if (l == NULL)
        return 0; /* nothing attached: nothing to report */

    if (join)
        pthread_join(l->reader, NULL);
    report_detach_later(env, index, gen, l->app);
    link_unref(env, l);
    return 0;
}

JNIEXPORT jint JNICALL GA(VIEWER_1CONTROL)(JNIEnv *env, jclass cls, jint index, jint code,
                                           jstring payload, jint nchar)
{
    struct link *l = take_link(VIEWER, index);
    char *bytes;
    int len, result;

    (void)cls;
    (void)nchar;
    if (l == NULL)
        return -1;
    if (l->fd < 0) {
        /* Virtual viewer: no UDP or relay path here, so those attempts time out. */
        if (code == CMD_CONNECT_UDP)
            report_timeout_later(l, CAM_UDP_TIMEOUT);
        else if (code == CMD_CONNECT_RELAY)
            report_timeout_later(l, CAM_RELAY_TIMEOUT);
        else
            link_unref(env, l);
        return 0;
    }
    bytes = utf8_bytes(env, payload, &len);
    result = send_frame(l, code, bytes, len);
    free(bytes);
    link_unref(env, l);
    return result;
}

JNIEXPORT jint JNICALL GA(VIEWER_1CONTROL_1RAW)(JNIEnv *env, jclass cls, jint index, jint code,
                                                jbyteArray data, jint len)
{
    struct link *l = take_link(VIEWER, index);
    char *bytes = NULL;
    int result;

    (void)cls;
    if (l == NULL)
        return -1;
    if (l->fd < 0) {
        link_unref(env, l);
        return 0;
    }
    if (data == NULL || len < 0)
        len = 0;
    if (len > 0) {
        jsize have = (*env)->GetArrayLength(env, data);
        if (len > have)
            len = have;
        bytes = malloc((size_t)len);
        if (bytes == NULL) {
            link_unref(env, l);
            return -1;
        }
        (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *)bytes);
    }
    result = send_frame(l, code, bytes, len);
    free(bytes);
    link_unref(env, l);
    return result;
}

/* Can a TCP connection be made to host:port within a second? */
static int probe(JNIEnv *env, jstring host_string, int port)
{
    char *host = c_string(env, host_string);
    int fd = connect_to(host, port, PROBE_TIMEOUT_MS);
    free(host);
    if (fd < 0)
        return 0;
    close(fd);
    return 1;
}

JNIEXPORT jint JNICALL GA(VIEWER_1CHECKER)(JNIEnv *env, jclass cls, jstring uid, jstring mac,
                                           jstring ext_ip, jstring int_ip, jint port,
                                           jint is_mc_tcp)
{
    (void)cls;
    (void)uid;
    (void)mac;
    if (is_mc_tcp == MODE_EXT_UDP) /* the UDP attempt failed: relay next */
        return MODE_RELAY;
    if (probe(env, int_ip, port))
        return MODE_INT_TCP;
    if (probe(env, ext_ip, port))
        return MODE_EXT_TCP;
    return MODE_EXT_UDP;
}

/* ---------------------------------------------------------------------------------------- */
/* RTSP                                                                                      */

/* Splits rtsp://[user[:pw]@]host[:port][/path] into host (malloc'd) and port. */
static char *parse_rtsp_url(const char *url, int *port)
{
    const char *p = url, *end, *at, *colon;
    char *host;
    size_t n;

    *port = 554;
    if (strncasecmp(p, "rtsp://", 7) == 0)
        p += 7;
    end = p + strcspn(p, "/?#");
    for (at = end; at > p && at[-1] != '@'; at--)
        ;
    p = at; /* skip user[:pw]@ */
    if (*p == '[') { /* [IPv6] */
        const char *close_bracket = memchr(p, ']', (size_t)(end - p));
        if (close_bracket == NULL)
            return NULL;
        n = (size_t)(close_bracket - p - 1);
        host = strndup(p + 1, n);
        colon = close_bracket + 1 < end && close_bracket[1] == ':' ? close_bracket + 1 : NULL;
    } else {
        colon = memchr(p, ':', (size_t)(end - p));
        n = (size_t)((colon ? colon : end) - p);
        host = strndup(p, n);
    }
    if (colon != NULL && colon + 1 < end)
        *port = atoi(colon + 1);
    if (host != NULL && host[0] == 0) {
        free(host);
        host = NULL;
    }
    return host;
}

JNIEXPORT jboolean JNICALL GA(RTSP_1START)(JNIEnv *env, jclass cls, jstring url, jobject app)
{
    struct slot *s;
    struct link *l;
    char *url_text, *host, *bytes;
    int port = 554, fd, len, installed = 0;

    (void)cls;
    stop_silently(env, RTSP, 0); /* one RTSP link at a time */

    url_text = c_string(env, url);
    host = url_text ? parse_rtsp_url(url_text, &port) : NULL;
    free(url_text);
    fd = connect_to(host, port, RTSP_TIMEOUT_MS);
    free(host);
    if (fd < 0)
        return JNI_FALSE;

    l = link_new(env, RTSP, 0, fd, app);
    if (l == NULL) {
        close(fd);
        return JNI_FALSE;
    }
    pthread_mutex_lock(&g_lock);
    s = find_slot(RTSP, 0, 1);
    if (s != NULL && s->link == NULL) {
        install_locked(s, l);
        installed = 1;
    }
    pthread_mutex_unlock(&g_lock);
    if (!installed) {
        link_unref(env, l);
        return JNI_FALSE;
    }

    bytes = utf8_bytes(env, url, &len);
    if (send_frame(l, 0, bytes, len) != 0) {
        free(bytes);
        link_unref(env, l);
        stop_silently(env, RTSP, 0);
        return JNI_FALSE;
    }
    free(bytes);
    start_reader(l);
    link_unref(env, l);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL GA(RTSP_1STOP)(JNIEnv *env, jclass cls)
{
    (void)cls;
    stop_silently(env, RTSP, 0);
}
