/*
 * Stand-in for the vendor's native serial library (libSerialPort), which can't be had here. It
 * holds the JNI functions of com.dorvinix.SerialPort that the library calls, and does their work
 * on the device node itself. Built by the Maven build into target/native.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <sys/ioctl.h>
#include <linux/lp.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_OpenSerial(JNIEnv *env, jclass cls, jstring ttyPort)
{
    const char *path = (*env)->GetStringUTFChars(env, ttyPort, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, ttyPort, path);
    return fd < 0 ? -1 : fd;
}

JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_CloseSerial(JNIEnv *env, jobject thiz, jint ttyFd)
{
    return close(ttyFd) == 0 ? 0 : -1;
}

/* Blocks until at least one byte arrives; returns the count read, or -1. */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_ReadSerial(JNIEnv *env, jobject thiz, jint ttyFd,
                                                               jbyteArray outBuf, jint ByteCount)
{
    jsize size = (*env)->GetArrayLength(env, outBuf);
    jbyte *buf = (*env)->GetByteArrayElements(env, outBuf, NULL);
    ssize_t n = read(ttyFd, buf, ByteCount < size ? ByteCount : size);
    (*env)->ReleaseByteArrayElements(env, outBuf, buf, n > 0 ? 0 : JNI_ABORT);
    return n > 0 ? (jint) n : -1;
}

/* Returns the count written, which the library takes as the size sent, or -1. */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_WriteSerial(JNIEnv *env, jobject thiz, jint ttyFd,
                                                                jbyteArray iBuf, jint ByteCount)
{
    jsize size = (*env)->GetArrayLength(env, iBuf);
    jbyte *buf = (*env)->GetByteArrayElements(env, iBuf, NULL);
    ssize_t done = 0;
    if (ByteCount > size) {
        ByteCount = size;
    }
    while (done < ByteCount) {
        ssize_t n = write(ttyFd, buf + done, ByteCount - done);
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            break;
        }
        done += n;
    }
    (*env)->ReleaseByteArrayElements(env, iBuf, buf, JNI_ABORT);
    return done > 0 ? (jint) done : -1;
}

/* 1 when the node exists, -1 when not: TJmTransUSB.IsConnected takes >= 0 as there. */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_CheckUsbDevExists(JNIEnv *env, jobject thiz, jstring usbDevPath)
{
    const char *path = (*env)->GetStringUTFChars(env, usbDevPath, NULL);
    int exists = access(path, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, usbDevPath, path);
    return exists ? 1 : -1;
}

/*
 * The status byte of Linux's parallel/USB printer driver (LPGETSTATUS). A node that has no such
 * status, such as a tty, reads as 0x18 (selected, no error) while its fd is open; a bad fd gives -1.
 */
JNIEXPORT jint JNICALL Java_com_dorvinix_SerialPort_GetUsbState(JNIEnv *env, jobject thiz, jint ttyFd)
{
    int status = 0;
    if (ioctl(ttyFd, LPGETSTATUS, &status) == 0) {
        return status & 0xFF;
    }
    return errno == EBADF ? -1 : 0x18;
}
