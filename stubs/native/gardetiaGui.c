/*
 * Stand-in for the update view's renderer, the library that UpdateView loads as "gardetiaGui" and
 * that this module never held. It draws nothing: each function prints what the scene would show.
 * nativeStartScene answers as a loaded scene does, through UpdateView.initDone. A press on a
 * dialog's button is UpdateView.DialogEnterClickedEvent, which a run or a test calls as the scene
 * would.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *fmt, ...)
{
	char line[4096];
	va_list args;
	va_start(args, fmt);
	vsnprintf(line, sizeof(line), fmt, args);
	va_end(args);

	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outField);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

/* Strings are read into fixed buffers, so that each function is one print. */
static const char *text(JNIEnv *env, jstring s, char *buffer, size_t size)
{
	if (s == NULL) {
		snprintf(buffer, size, "(null)");
		return buffer;
	}
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buffer, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return buffer;
}

JNIEXPORT void JNICALL Java_com_gardetia_launcher_common_UpdateView_nativeSetSystemInfo(JNIEnv *env, jclass cls,
		jstring deviceid, jstring gameip, jboolean online)
{
	char a[512], b[512];
	say(env, "[scene] system info: channel=%s version=%s v6=%d", text(env, deviceid, a, sizeof(a)),
			text(env, gameip, b, sizeof(b)), online);
}

JNIEXPORT void JNICALL Java_com_gardetia_launcher_common_UpdateView_nativeStartScene(JNIEnv *env, jclass cls,
		jstring sceneName)
{
	char a[512];
	say(env, "[scene] started: %s", text(env, sceneName, a, sizeof(a)));
	jmethodID initDone = (*env)->GetStaticMethodID(env, cls, "initDone", "(Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, cls, initDone, sceneName);
}

JNIEXPORT void JNICALL Java_com_gardetia_launcher_common_UpdateView_nativeShowDialog(JNIEnv *env, jclass cls,
		jstring type, jstring title, jstring content1, jstring content2, jstring content3, jstring ok, jstring cancel)
{
	char t[256], ti[512], c1[1024], c2[1024], c3[1024], o[256], c[256];
	say(env, "[scene] dialog %s: title=\"%s\" text=\"%s\" \"%s\" \"%s\" buttons=[%s] [%s]",
			text(env, type, t, sizeof(t)), text(env, title, ti, sizeof(ti)),
			text(env, content1, c1, sizeof(c1)), text(env, content2, c2, sizeof(c2)),
			text(env, content3, c3, sizeof(c3)), text(env, ok, o, sizeof(o)), text(env, cancel, c, sizeof(c)));
}

JNIEXPORT void JNICALL Java_com_gardetia_launcher_common_UpdateView_nativeUpdateLobby(JNIEnv *env, jclass cls,
		jstring lobbyName, jstring fileName, jint filecount, jint totalfilecount, jint value)
{
	char l[256], f[1024];
	say(env, "[scene] progress %s: file=%s size=%d percent=%d speed=%d", text(env, lobbyName, l, sizeof(l)),
			text(env, fileName, f, sizeof(f)), filecount, totalfilecount, value);
}
