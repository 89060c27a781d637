/*
 * Stand-in for the Windows library "Win32" (Win32.dll) that com.jalteza.infrastructure.os.windows.Win32Impl
 * loads. Each native method of Win32Impl is a thin JNI entry that hands the call, with the same
 * arguments, to the static method of the same name in the Java class standin.win32.Win32StandIn
 * (stubs/java), which does the plain Linux equivalent of the Windows call. Exceptions the Java side
 * throws stay pending and reach the caller of the native method. Inotify.c and Idle.c hold the
 * few calls the Java side makes back into this library.
 */
#include <jni.h>

static jclass standin;

static jmethodID lookup(JNIEnv *env, const char *name, const char *sig)
{
    if (standin == NULL) {
        jclass c = (*env)->FindClass(env, "standin/win32/Win32StandIn");
        if (c == NULL) return NULL;
        standin = (jclass) (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    return (*env)->GetStaticMethodID(env, standin, name, sig);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SetFileAttributes(JNIEnv *env, jobject self, jstring a0, jint a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SetFileAttributes", "(Ljava/lang/String;I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_CreateEvent(JNIEnv *env, jobject self, jobject a0, jboolean a1, jboolean a2, jstring a3)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "CreateEvent", "(Ljava/lang/Object;ZZLjava/lang/String;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2, a3);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_OpenEvent(JNIEnv *env, jobject self, jint a0, jboolean a1, jstring a2)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "OpenEvent", "(IZLjava/lang/String;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SetEvent(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SetEvent", "(I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_ResetEvent(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "ResetEvent", "(I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_WaitForSingleObject(JNIEnv *env, jobject self, jint a0, jint a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "WaitForSingleObject", "(II)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_CreateFile(JNIEnv *env, jobject self, jstring a0, jint a1, jint a2, jint a3, jint a4, jint a5, jint a6)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "CreateFile", "(Ljava/lang/String;IIIIII)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2, a3, a4, a5, a6);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_ReadDirectoryChangesW(JNIEnv *env, jobject self, jint a0, jbyteArray a1, jint a2, jboolean a3, jint a4, jintArray a5, jint a6, jint a7)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "ReadDirectoryChangesW", "(I[BIZI[III)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1, a2, a3, a4, a5, a6, a7);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_CloseHandle(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "CloseHandle", "(I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_ShellNotifyIcon(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "ShellNotifyIcon", "(ILcom/jalteza/infrastructure/os/windows/NOTIFYICONDATA;)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_UuidCreate(JNIEnv *env, jobject self, jobject a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "UuidCreate", "(Lcom/jalteza/infrastructure/os/windows/WindowsUUID;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SHGetFileInfo(JNIEnv *env, jobject self, jstring a0, jint a1, jobject a2, jint a3, jint a4)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SHGetFileInfo", "(Ljava/lang/String;ILcom/jalteza/infrastructure/os/windows/SHFILEINFO;II)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2, a3, a4);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SHFileOperation(JNIEnv *env, jobject self, jobject a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SHFileOperation", "(Lcom/jalteza/infrastructure/os/windows/SHFILEOPSTRUCT;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_RegisterWindowMessage(JNIEnv *env, jobject self, jstring a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "RegisterWindowMessage", "(Ljava/lang/String;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_RegCreateKey(JNIEnv *env, jobject self, jint a0, jstring a1, jintArray a2)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "RegCreateKey", "(ILjava/lang/String;[I)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_RegSetValueEx(JNIEnv *env, jobject self, jint a0, jstring a1, jint a2, jint a3, jbyteArray a4, jint a5)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "RegSetValueEx", "(ILjava/lang/String;II[BI)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_StgIsStorageFile(JNIEnv *env, jobject self, jstring a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "StgIsStorageFile", "(Ljava/lang/String;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_GetDriveType(JNIEnv *env, jobject self, jstring a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "GetDriveType", "(Ljava/lang/String;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jstring JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_QueryDosDevice(JNIEnv *env, jobject self, jstring a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "QueryDosDevice", "(Ljava/lang/String;)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, standin, m, a0);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_AnimateWindow(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "AnimateWindow", "(III)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SetErrorMode(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SetErrorMode", "(I)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SetLayeredWindowAttributes(JNIEnv *env, jobject self, jint a0, jint a1, jint a2, jint a3)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SetLayeredWindowAttributes", "(IIII)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1, a2, a3);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_FlashWindow(JNIEnv *env, jobject self, jint a0, jboolean a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "FlashWindow", "(IZ)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_GetCurrentProcess(JNIEnv *env, jobject self)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "GetCurrentProcess", "()I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_SetProcessWorkingSetSize(JNIEnv *env, jobject self, jint a0, jint a1, jint a2)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "SetProcessWorkingSetSize", "(III)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1, a2);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_EmptyWorkingSet(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "EmptyWorkingSet", "(I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0);
}

JNIEXPORT void JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_TestJavaClassFields(JNIEnv *env, jobject self, jobject a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "TestJavaClassFields", "(Ljava/lang/Object;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, standin, m, a0);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_GetSpecialFolderInfo(JNIEnv *env, jobject self, jint a0, jobject a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "GetSpecialFolderInfo", "(ILcom/jalteza/infrastructure/os/windows/SHFILEINFO;)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1);
}

JNIEXPORT jstring JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getSpecialFolderPath(JNIEnv *env, jobject self, jint a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getSpecialFolderPath", "(I)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getCompoundDocumentUserProperties(JNIEnv *env, jobject self, jstring a0, jobject a1, jboolean a2)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getCompoundDocumentUserProperties", "(Ljava/lang/String;Ljava/util/Properties;Z)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1, a2);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_setCompoundDocumentUserProperties(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "setCompoundDocumentUserProperties", "(Ljava/lang/String;Ljava/util/Properties;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getCompoundDocumentSummaryProperties(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getCompoundDocumentSummaryProperties", "(Ljava/lang/String;Ljava/util/Properties;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_copySummaryPropertiesToUserProperties(JNIEnv *env, jobject self, jstring a0, jobject a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "copySummaryPropertiesToUserProperties", "(Ljava/lang/String;Ljava/util/Properties;)I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m, a0, a1);
}

JNIEXPORT void JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_postMessage(JNIEnv *env, jobject self, jstring a0, jstring a1, jint a2, jboolean a3, jbyteArray a4, jobject a5)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "postMessage", "(Ljava/lang/String;Ljava/lang/String;IZ[BLjava/io/OutputStream;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, standin, m, a0, a1, a2, a3, a4, a5);
}

JNIEXPORT jbyteArray JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_encryptUserWin32(JNIEnv *env, jobject self, jbyteArray a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "encryptUserWin32", "([B)[B")) == NULL) return 0;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, standin, m, a0);
}

JNIEXPORT jbyteArray JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_decryptUserWin32(JNIEnv *env, jobject self, jbyteArray a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "decryptUserWin32", "([B)[B")) == NULL) return 0;
    return (jbyteArray) (*env)->CallStaticObjectMethod(env, standin, m, a0);
}

JNIEXPORT void JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getNetworkInterfaceInfo(JNIEnv *env, jobject self, jobject a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getNetworkInterfaceInfo", "(Ljava/util/Set;)V")) == NULL) return;
    (*env)->CallStaticVoidMethod(env, standin, m, a0);
}

JNIEXPORT jstring JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getSystemMessage(JNIEnv *env, jobject self, jint a0, jstring a1)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getSystemMessage", "(ILjava/lang/String;)Ljava/lang/String;")) == NULL) return 0;
    return (jstring) (*env)->CallStaticObjectMethod(env, standin, m, a0, a1);
}

JNIEXPORT jobjectArray JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_listDrives(JNIEnv *env, jobject self)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "listDrives", "()[Ljava/io/File;")) == NULL) return 0;
    return (jobjectArray) (*env)->CallStaticObjectMethod(env, standin, m);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getFileVersionNumber(JNIEnv *env, jobject self, jstring a0, jintArray a1, jintArray a2, jintArray a3, jintArray a4)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getFileVersionNumber", "(Ljava/lang/String;[I[I[I[I)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0, a1, a2, a3, a4);
}

JNIEXPORT jboolean JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_isProcessRunning(JNIEnv *env, jobject self, jstring a0)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "isProcessRunning", "(Ljava/lang/String;)Z")) == NULL) return 0;
    return (*env)->CallStaticBooleanMethod(env, standin, m, a0);
}

JNIEXPORT jint JNICALL Java_com_jalteza_infrastructure_os_windows_Win32Impl_getLastInputTime(JNIEnv *env, jobject self)
{
    static jmethodID m;
    if (m == NULL && (m = lookup(env, "getLastInputTime", "()I")) == NULL) return 0;
    return (*env)->CallStaticIntMethod(env, standin, m);
}
