/*
 * Stand-in for the Windows directory handles behind ReadDirectoryChangesW (part of the "Win32"
 * library stand-in): the inotify calls of the Java class standin.win32.DirectoryWatch, which turns
 * the raw inotify events read here into FILE_NOTIFY_INFORMATION records. Linux only.
 */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdint.h>
#include <sys/inotify.h>
#include <unistd.h>

#define WATCH_MASK (IN_CREATE | IN_DELETE | IN_MODIFY | IN_ATTRIB | IN_MOVED_FROM | IN_MOVED_TO \
                    | IN_DELETE_SELF | IN_MOVE_SELF | IN_ONLYDIR | IN_EXCL_UNLINK)

JNIEXPORT jint JNICALL Java_standin_win32_DirectoryWatch_inotifyOpen(JNIEnv *env, jclass cls)
{
    return inotify_init1(IN_CLOEXEC);
}

JNIEXPORT jint JNICALL Java_standin_win32_DirectoryWatch_inotifyAddWatch(JNIEnv *env, jclass cls, jint fd, jbyteArray path)
{
    jsize n = (*env)->GetArrayLength(env, path);
    char name[4097];
    if (n > 4096) return -1;
    (*env)->GetByteArrayRegion(env, path, 0, n, (jbyte *) name);
    name[n] = 0;
    return inotify_add_watch(fd, name, WATCH_MASK);
}

/*
 * Waits up to timeout milliseconds (-1: no limit) for events and copies the raw inotify_event
 * records (native byte order) into buffer. Returns the byte count, 0 on timeout, -1 on error.
 */
JNIEXPORT jint JNICALL Java_standin_win32_DirectoryWatch_inotifyRead(JNIEnv *env, jclass cls, jint fd, jbyteArray buffer, jint timeout)
{
    char buf[65536] __attribute__((aligned(__alignof__(struct inotify_event))));
    struct pollfd pfd = { fd, POLLIN, 0 };
    jsize room = (*env)->GetArrayLength(env, buffer);
    ssize_t n;
    int ready = poll(&pfd, 1, timeout);
    if (ready == 0 || (ready < 0 && errno == EINTR)) return 0;
    if (ready < 0 || (pfd.revents & (POLLERR | POLLNVAL))) return -1;
    n = read(fd, buf, room < (jsize) sizeof buf ? (size_t) room : sizeof buf);
    if (n < 0) return errno == EINTR || errno == EAGAIN ? 0 : -1;
    (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, (jbyte *) buf);
    return (jint) n;
}

JNIEXPORT void JNICALL Java_standin_win32_DirectoryWatch_inotifyClose(JNIEnv *env, jclass cls, jint fd)
{
    close(fd);
}
