/*
 * Stand-in for GetLastInputInfo (part of the "Win32" library stand-in): the milliseconds since the
 * last keyboard or mouse input on the X display, from the X screen-saver extension (libXss, loaded
 * when present). standin.win32.Idle turns it into a tick count and falls back on its own count
 * when there is no display or no extension.
 */
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stddef.h>

typedef struct {
    unsigned long window;
    int state;
    int kind;
    unsigned long til_or_since;
    unsigned long idle;
    unsigned long eventMask;
} ScreenSaverInfo;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int tried;
static void *display;
static void *(*openDisplay)(const char *);
static unsigned long (*rootWindow)(void *, int);
static int (*defaultScreen)(void *);
static ScreenSaverInfo *(*allocInfo)(void);
static int (*queryInfo)(void *, unsigned long, ScreenSaverInfo *);
static int (*xfree)(void *);

JNIEXPORT jlong JNICALL Java_standin_win32_Idle_xIdleMilliseconds(JNIEnv *env, jclass cls)
{
    jlong idle = -1;
    pthread_mutex_lock(&lock);
    if (!tried) {
        void *x11 = dlopen("libX11.so.6", RTLD_LAZY);
        void *xss = dlopen("libXss.so.1", RTLD_LAZY);
        tried = 1;
        if (x11 && xss) {
            openDisplay = (void *(*)(const char *)) dlsym(x11, "XOpenDisplay");
            rootWindow = (unsigned long (*)(void *, int)) dlsym(x11, "XRootWindow");
            defaultScreen = (int (*)(void *)) dlsym(x11, "XDefaultScreen");
            xfree = (int (*)(void *)) dlsym(x11, "XFree");
            allocInfo = (ScreenSaverInfo *(*)(void)) dlsym(xss, "XScreenSaverAllocInfo");
            queryInfo = (int (*)(void *, unsigned long, ScreenSaverInfo *)) dlsym(xss, "XScreenSaverQueryInfo");
            if (openDisplay && rootWindow && defaultScreen && xfree && allocInfo && queryInfo)
                display = openDisplay(NULL);
        }
    }
    if (display) {
        ScreenSaverInfo *info = allocInfo();
        if (info) {
            if (queryInfo(display, rootWindow(display, defaultScreen(display)), info))
                idle = (jlong) info->idle;
            xfree(info);
        }
    }
    pthread_mutex_unlock(&lock);
    return idle;
}
