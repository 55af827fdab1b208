/*
 * Stand-in for the board's native serial library (lib_serial_port.so): JNI for
 * rentalor.serialport.SerialPort. open(path, baudrate, flags) opens the device read-write, puts it
 * in raw mode at the baud rate and returns a java.io.FileDescriptor for it, or null when the device
 * won't open or the rate is not a standard one. close() closes the port's descriptor, if it has one.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t to_speed(jint baudrate) {
	switch (baudrate) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	case 460800: return B460800;
	case 921600: return B921600;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL Java_rentalor_serialport_SerialPort_open(JNIEnv *env, jclass cls,
		jstring path, jint baudrate, jint flags) {
	speed_t speed = to_speed(baudrate);
	if (speed == 0) {
		return NULL;
	}
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(name, O_RDWR | O_NOCTTY | flags);
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (fd < 0) {
		return NULL;
	}
	struct termios cfg;
	if (tcgetattr(fd, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	cfmakeraw(&cfg);
	cfsetispeed(&cfg, speed);
	cfsetospeed(&cfg, speed);
	if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
		close(fd);
		return NULL;
	}
	jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
	jobject result = (*env)->NewObject(env, fdClass, (*env)->GetMethodID(env, fdClass, "<init>", "()V"));
	(*env)->SetIntField(env, result, (*env)->GetFieldID(env, fdClass, "fd", "I"), fd);
	return result;
}

JNIEXPORT void JNICALL Java_rentalor_serialport_SerialPort_close(JNIEnv *env, jobject port) {
	jobject descriptor = (*env)->GetObjectField(env, port,
			(*env)->GetFieldID(env, (*env)->GetObjectClass(env, port), "fd", "Ljava/io/FileDescriptor;"));
	if (descriptor == NULL) {
		return;
	}
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, descriptor), "fd", "I");
	close((*env)->GetIntField(env, descriptor, fdField));
	(*env)->SetIntField(env, descriptor, fdField, -1);
}
