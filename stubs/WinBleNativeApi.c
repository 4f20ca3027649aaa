/*
 * Stand-in for the Windows BLE library libWinBleNativeApi.dll, whose radio here reaches processes
 * on this machine alone: each running service is a Unix datagram socket in /tmp/winble, named by
 * an address made from its process id, beside <address>.info holding its service UUID and name.
 * A scanner lists the services of its UUID whose socket answers; a client writes
 * "<characteristic UUID>\n<text>" to one. An unset string is empty.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <sys/un.h>
#include <unistd.h>

#define RADIO "/tmp/winble"
#define MAX_DEVICES 64

static JavaVM *jvm;
static jobject createCb, destroyCb, dataSendCb, devicesCb;
static char serviceUuid[256], charUuid[256], createCmd[256], destroyCmd[256], dataToSend[1024], serviceName[256];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char devices[MAX_DEVICES][2][256]; // the last list reported: name and address of each
static int deviceCount;
static char connected[256], servicePath[108]; // empty when not connected
static volatile int serviceRunning, scannerRunning;
static pthread_t serviceThread, scannerThread;
static int serviceSock;

static void keepString(JNIEnv *env, void *dst, jstring s, size_t size) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(dst, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void keepCallback(JNIEnv *env, jobject *dst, jobject cb, size_t unused) {
    if (*dst) (*env)->DeleteGlobalRef(env, *dst);
    *dst = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

static void callback(JNIEnv *env, jobject cb, const char *sig, ...) {
    if (!cb) return;
    va_list args;
    va_start(args, sig);
    jclass cls = (*env)->GetObjectClass(env, cb);
    (*env)->CallVoidMethodV(env, cb, (*env)->GetMethodID(env, cls, "run", sig), args);
    va_end(args);
    (*env)->DeleteLocalRef(env, cls);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
}

/* Opens the socket of the device at addr and, where msg is given, writes it there. */
static int reach(const char *addr, const char *msg) {
    struct sockaddr_un sa = {AF_UNIX};
    char buf[1536];
    snprintf(sa.sun_path, sizeof sa.sun_path, RADIO "/%s", addr);
    int s = socket(AF_UNIX, SOCK_DGRAM, 0), n = snprintf(buf, sizeof buf, "%s\n%s", charUuid, msg ? msg : "");
    int ok = !connect(s, (struct sockaddr *) &sa, sizeof sa) && (!msg || send(s, buf, n, 0) >= 0);
    close(s);
    return ok;
}

static void sendToConnected(JNIEnv *env, const char *msg) {
    callback(env, dataSendCb, "(Z)V", (jboolean) (connected[0] && reach(connected, msg)));
}

static void *serve(void *unused) {
    JNIEnv *env;
    char buf[1536];
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (serviceRunning) {
        ssize_t n = recv(serviceSock, buf, sizeof buf - 1, 0);
        if (n <= 0) continue;
        buf[n] = 0;
        char *text = strchr(buf, '\n'), *arg = text ? strchr(text, '@') : NULL;
        if (!arg || (*text++ = 0, strcmp(buf, charUuid))) continue;
        *arg++ = 0;
        (*env)->PushLocalFrame(env, 4);
        if (!strcmp(text, createCmd)) {
            callback(env, createCb, "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, arg));
        } else if (!strcmp(text, destroyCmd)) {
            callback(env, destroyCb, "()V");
        }
        (*env)->PopLocalFrame(env, NULL);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

static int isInfo(const struct dirent *e) {
    char *dot = strrchr(e->d_name, '.');
    return dot && !strcmp(dot, ".info");
}

static void *scan(void *unused) {
    JNIEnv *env;
    char found[MAX_DEVICES][2][256], uuid[256], path[512];
    int first = 1;
    (*jvm)->AttachCurrentThread(jvm, (void **) &env, NULL);
    while (scannerRunning) {
        struct dirent **entries;
        int n = scandir(RADIO, &entries, isInfo, alphasort), count = 0;
        for (int i = 0; i < n; i++) {
            char *addr = found[count][1];
            memset(found[count], 0, sizeof found[0]);
            snprintf(path, sizeof path, RADIO "/%s", entries[i]->d_name);
            *strrchr(strcpy(addr, entries[i]->d_name), '.') = 0;
            free(entries[i]);
            FILE *f = fopen(path, "r");
            uuid[0] = 0;
            if (f) {
                fscanf(f, "%255[^\n]\n%255[^\n]", uuid, found[count][0]);
                fclose(f);
            }
            count += count < MAX_DEVICES - 1 && !strcmp(uuid, serviceUuid) && reach(addr, NULL);
        }
        if (n >= 0) free(entries);
        pthread_mutex_lock(&lock);
        int changed = first || count != deviceCount || memcmp(found, devices, count * sizeof found[0]);
        memcpy(devices, found, sizeof found);
        deviceCount = count;
        pthread_mutex_unlock(&lock);
        if (changed) {
            (*env)->PushLocalFrame(env, 2 * count + 4);
            jclass str = (*env)->FindClass(env, "java/lang/String");
            jobjectArray lists[2];
            for (int k = 0; k < 2; k++) {
                lists[k] = (*env)->NewObjectArray(env, count, str, NULL);
                for (int i = 0; i < count; i++) {
                    (*env)->SetObjectArrayElement(env, lists[k], i, (*env)->NewStringUTF(env, found[i][k]));
                }
            }
            callback(env, devicesCb, "([Ljava/lang/String;[Ljava/lang/String;)V", lists[0], lists[1]);
            (*env)->PopLocalFrame(env, NULL);
        }
        first = 0;
        for (int i = 0; i < 10 && scannerRunning; i++) usleep(100000);
    }
    (*jvm)->DetachCurrentThread(jvm);
    return NULL;
}

/* NATIVE defines WinBleNativeApi.<name>Native; KEEP one that keeps its argument. */
#define NATIVE(type, name, ...) \
    JNIEXPORT type JNICALL Java_WinBleNativeApi_##name##Native(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define KEEP(name, keep, type, var) NATIVE(void, name, type arg) { keep(env, &var, arg, sizeof var); }
KEEP(setCreateServerCallback, keepCallback, jobject, createCb)
KEEP(setDestroyServerCallback, keepCallback, jobject, destroyCb)
KEEP(configDataSendCallback, keepCallback, jobject, dataSendCb)
KEEP(configShowDiscoveredDevicesCallback, keepCallback, jobject, devicesCb)
KEEP(setServiceUuid, keepString, jstring, serviceUuid)
KEEP(setCharacterisitcUuid, keepString, jstring, charUuid)
KEEP(setCreateServerCommand, keepString, jstring, createCmd)
KEEP(setDestroyServerCommand, keepString, jstring, destroyCmd)
KEEP(setDataToSend, keepString, jstring, dataToSend)
KEEP(setServiceName, keepString, jstring, serviceName)

NATIVE(jstring, getHostName) {
    char host[256] = "";
    gethostname(host, sizeof host - 1);
    return (*env)->NewStringUTF(env, host);
}

NATIVE(void, startService) {
    if (serviceRunning) return;
    struct sockaddr_un sa = {AF_UNIX};
    struct timeval wait = {0, 200000};
    char host[256] = "";
    pid_t pid = getpid();
    mkdir(RADIO, 0777);
    sprintf(servicePath, RADIO "/02:00:%02X:%02X:%02X:%02X", pid >> 24 & 255, pid >> 16 & 255, pid >> 8 & 255, pid & 255);
    strcpy(sa.sun_path, servicePath);
    unlink(servicePath);
    serviceSock = socket(AF_UNIX, SOCK_DGRAM, 0);
    bind(serviceSock, (struct sockaddr *) &sa, sizeof sa);
    setsockopt(serviceSock, SOL_SOCKET, SO_RCVTIMEO, &wait, sizeof wait);
    gethostname(host, sizeof host - 1);
    FILE *f = fopen(strcat(sa.sun_path, ".info"), "w");
    fprintf(f, "%s\n%s\n", serviceUuid, serviceName[0] ? serviceName : host);
    fclose(f);
    (*env)->GetJavaVM(env, &jvm);
    serviceRunning = 1;
    pthread_create(&serviceThread, NULL, serve, NULL);
}

NATIVE(void, stopService) {
    if (!serviceRunning) return;
    serviceRunning = 0;
    pthread_join(serviceThread, NULL);
    close(serviceSock);
    unlink(strcat(servicePath, ".info"));
    servicePath[strlen(servicePath) - 5] = 0;
    unlink(servicePath);
}

NATIVE(void, startScanner) {
    if (scannerRunning) return;
    (*env)->GetJavaVM(env, &jvm);
    scannerRunning = 1;
    pthread_create(&scannerThread, NULL, scan, NULL);
}

NATIVE(void, stopScanner) {
    if (!scannerRunning) return;
    scannerRunning = 0;
    pthread_join(scannerThread, NULL);
}

NATIVE(void, connectBleClient, jint index) {
    pthread_mutex_lock(&lock);
    strcpy(connected, index >= 0 && index < deviceCount ? devices[index][1] : "");
    pthread_mutex_unlock(&lock);
    sendToConnected(env, dataToSend);
}

NATIVE(void, disconnectBleClient) {
    connected[0] = 0;
}

NATIVE(void, sendMessageBleClient, jstring msg) {
    const char *c = (*env)->GetStringUTFChars(env, msg, NULL);
    sendToConnected(env, c);
    (*env)->ReleaseStringUTFChars(env, msg, c);
}
