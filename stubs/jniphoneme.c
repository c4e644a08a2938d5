/*
 * Stand-in for libjniphoneme.so, the native VM that runs MIDlets. The VM itself is not rebuilt:
 * this library only keeps what the Java side hands it, logs the VM calls through
 * android.util.Log, reads the input fifos the way the VM does, and forwards the location bridge
 * to PhoneMECallbacks.invokeAndroid.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

static void *frame_buffer;
static jlong frame_buffer_size;
static int busy;
static int bitmap_fonts;

static void log_d(JNIEnv *env, const char *message)
{
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "PhoneME"),
                                (*env)->NewStringUTF(env, message));
}

/* Copies a Java string (null gives "") into buffer */
static void utf(JNIEnv *env, jstring s, char *buffer, size_t size)
{
    const char *chars;
    buffer[0] = 0;
    if (s == NULL)
        return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buffer, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* Reads FrameBufferActivity's static String field name into buffer */
static void fifo_path(JNIEnv *env, jclass activity, const char *name, char *buffer, size_t size)
{
    jfieldID field = (*env)->GetStaticFieldID(env, activity, name, "Ljava/lang/String;");
    utf(env, (jstring)(*env)->GetStaticObjectField(env, activity, field), buffer, size);
}

JNIEXPORT void JNICALL Java_be_dratano_phoneme_fpmidp_PhoneMECallbacks_init(JNIEnv *env, jclass c)
{
}

JNIEXPORT jboolean JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_initFrameBufferView(JNIEnv *env, jobject view)
{
    return JNI_TRUE;
}

/* Below 8, so FrameBufferView copies the shared buffer itself */
JNIEXPORT jint JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_getNativeAPIVersion(JNIEnv *env, jobject view)
{
    return 7;
}

JNIEXPORT jboolean JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_resizeFrameBuffer(JNIEnv *env, jobject view, jint width, jint height, jobject buffer)
{
    frame_buffer = (*env)->GetDirectBufferAddress(env, buffer);
    frame_buffer_size = (*env)->GetDirectBufferCapacity(env, buffer);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_initFrameBufferSize(JNIEnv *env, jobject view, jint width, jint height, jobject buffer, jint maxTextSize)
{
    return Java_be_dratano_phoneme_fpmidp_FrameBufferView_resizeFrameBuffer(env, view, width, height, buffer);
}

JNIEXPORT void JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_setBusy(JNIEnv *env, jobject view, jboolean b)
{
    busy = b;
}

JNIEXPORT void JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferView_setBitmapFonts(JNIEnv *env, jobject view, jboolean enable)
{
    bitmap_fonts = enable;
}

static int le_int(const unsigned char *b)
{
    return (int)(b[0] | b[1] << 8 | b[2] << 16 | (unsigned)b[3] << 24);
}

/*
 * Runs the MIDlet: logs what it was given, then serves the input fifos until the writer has
 * closed both. Pointer records are 12 bytes (x, y, action as little-endian ints); key records are
 * 6 bytes (the char's low and high byte, 128, 0, low and high byte again).
 */
JNIEXPORT void JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferActivity_callCVM(JNIEnv *env, jclass activity, jstring jadPath, jstring suitePath, jstring midletClass, jstring tzID)
{
    char jad[512], suite[512], midlet[256], tz[64], paths[2][512], message[1400];
    static const int record[2] = { 12, 6 };
    unsigned char buffer[2][12];
    int have[2] = { 0, 0 };
    struct pollfd fds[2];
    int i, n, open_fds = 2;

    utf(env, jadPath, jad, sizeof jad);
    utf(env, suitePath, suite, sizeof suite);
    utf(env, midletClass, midlet, sizeof midlet);
    utf(env, tzID, tz, sizeof tz);
    snprintf(message, sizeof message, "callCVM jad=%s suite=%s midlet=%s tz=%s", jad, suite, midlet, tz);
    log_d(env, message);

    fifo_path(env, activity, "MOUSE_FD", paths[0], sizeof paths[0]);
    fifo_path(env, activity, "KEYBOARD_FD", paths[1], sizeof paths[1]);
    /* Opened in the order the input server opens them for writing */
    for (i = 0; i < 2; i++) {
        if (mkfifo(paths[i], 0600) != 0 && errno != EEXIST) {
            snprintf(message, sizeof message, "callCVM: cannot make fifo %s: %s", paths[i], strerror(errno));
            log_d(env, message);
            return;
        }
        fds[i].fd = open(paths[i], O_RDONLY);
        fds[i].events = POLLIN;
        if (fds[i].fd < 0) {
            snprintf(message, sizeof message, "callCVM: cannot open fifo %s: %s", paths[i], strerror(errno));
            log_d(env, message);
            return;
        }
    }

    log_d(env, "callCVM: input open");
    while (open_fds > 0 && poll(fds, 2, -1) > 0) {
        for (i = 0; i < 2; i++) {
            if (fds[i].fd < 0 || fds[i].revents == 0)
                continue;
            n = read(fds[i].fd, buffer[i] + have[i], record[i] - have[i]);
            if (n <= 0) {
                close(fds[i].fd);
                fds[i].fd = -1;
                open_fds--;
                continue;
            }
            have[i] += n;
            if (have[i] < record[i])
                continue;
            have[i] = 0;
            if (i == 0)
                snprintf(message, sizeof message, "pointer %d %d %d", le_int(buffer[0]), le_int(buffer[0] + 4), le_int(buffer[0] + 8));
            else
                snprintf(message, sizeof message, "key 0x%04x", buffer[1][0] | buffer[1][1] << 8);
            log_d(env, message);
        }
    }
    log_d(env, "callCVM: input closed, VM ends");
}

JNIEXPORT void JNICALL Java_be_dratano_phoneme_fpmidp_FrameBufferActivity_cleanUpCVM(JNIEnv *env, jclass activity)
{
    log_d(env, "cleanUpCVM: VM told to stop");
}

/* The VM's bridge to Android: hands the call to PhoneMECallbacks.invokeAndroid */
JNIEXPORT jobjectArray JNICALL Java_com_alrotia_LocationProviderAndroid_androidLocationManager(JNIEnv *env, jclass provider, jobjectArray args)
{
    jclass callbacks = (*env)->FindClass(env, "be/dratano/phoneme/fpmidp/PhoneMECallbacks");
    jmethodID invoke = (*env)->GetStaticMethodID(env, callbacks, "invokeAndroid", "([Ljava/lang/String;)[Ljava/lang/String;");
    return (jobjectArray)(*env)->CallStaticObjectMethod(env, callbacks, invoke, args);
}
