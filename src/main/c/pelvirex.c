/* Native library "pelvirex": ca.pelvirex.util.io.ConsoleReader.read() reads one key from standard
 * input without waiting for Enter. On a terminal, canonical mode and CR->NL translation are off
 * for the read (so Enter gives 13) and the settings are restored after it and at exit. */
#include <jni.h>
#include <errno.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static struct termios saved;
static int have_saved = 0;

static void restore(void) {
    if (have_saved) tcsetattr(0, TCSANOW, &saved);
}

JNIEXPORT jint JNICALL Java_ca_pelvirex_util_io_ConsoleReader_read(JNIEnv *env, jobject self) {
    unsigned char c;
    ssize_t n;
    if (!have_saved && isatty(0) && tcgetattr(0, &saved) == 0) {
        have_saved = 1;
        atexit(restore);
    }
    if (have_saved) {
        struct termios raw = saved;
        raw.c_lflag &= ~(ICANON | ECHOCTL);
        raw.c_iflag &= ~ICRNL;
        raw.c_cc[VMIN] = 1;
        raw.c_cc[VTIME] = 0;
        tcsetattr(0, TCSANOW, &raw);
    }
    do n = read(0, &c, 1); while (n < 0 && errno == EINTR);
    int err = errno;
    restore();
    if (n < 0) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), strerror(err));
        return -1;
    }
    return n == 0 ? -1 : c;
}
