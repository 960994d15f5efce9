/* Stands in for the native modem library IFTNPC (QuadeFen.NPC): drives no device, logs each call to ./modem.log and stderr. */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char pin[64];

static void put(FILE *f, JNIEnv *env, jstring s)
{
	const char *c, *p;

	fputc(' ', f);
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	for (p = c; *p; p++) {
		if (*p == '\n')
			fputs("\\n", f);
		else if (*p != '\r')
			fputc(*p, f);
	}
	(*env)->ReleaseStringUTFChars(env, s, c);
}

/* one line: the call, its n arguments, its result */
static jboolean logcall(JNIEnv *env, const char *call, int n, jstring a, jstring b, jstring c, jboolean ok, const char *res)
{
	jstring args[3] = { a, b, c };
	FILE *f;
	int i, j;

	pthread_mutex_lock(&lock);
	for (i = 0; i < 2; i++) {
		f = i ? stderr : fopen("modem.log", "a");
		if (f == NULL)
			continue;
		fputs(call, f);
		for (j = 0; j < n; j++)
			put(f, env, args[j]);
		fprintf(f, " -> %s\n", res ? res : ok ? "true" : "false");
		if (i)
			fflush(f);
		else
			fclose(f);
	}
	pthread_mutex_unlock(&lock);
	return ok;
}

static void getstr(JNIEnv *env, jstring s, char *buf, size_t len)
{
	const char *c;

	buf[0] = 0;
	if (s == NULL)
		return;
	c = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(buf, c, len - 1);
	buf[len - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL Java_QuadeFen_NPC_InitSms(JNIEnv *env, jobject o, jint port, jstring pinCode, jint smsc)
{
	char buf[40];

	getstr(env, pinCode, pin, sizeof pin);
	snprintf(buf, sizeof buf, "InitSms %d %d", (int)port, (int)smsc);
	logcall(env, buf, 1, pinCode, NULL, NULL, JNI_TRUE, "0");
	return 0;
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermSms(JNIEnv *env, jobject o)
{
	return logcall(env, "TermSms", 0, NULL, NULL, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendSms(JNIEnv *env, jobject o, jstring number, jstring msg)
{
	return logcall(env, "SendSms", 2, number, msg, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_ChangePinSms(JNIEnv *env, jobject o, jstring oldPin, jstring newPin)
{
	char old[64];
	jboolean ok;

	getstr(env, oldPin, old, sizeof old);
	pthread_mutex_lock(&lock);
	ok = strcmp(old, pin) == 0;
	if (ok)
		getstr(env, newPin, pin, sizeof pin);
	pthread_mutex_unlock(&lock);
	return logcall(env, "ChangePinSms", 2, oldPin, newPin, NULL, ok, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_InitFax(JNIEnv *env, jobject o, jstring port, jstring baudrate, jstring profile)
{
	return logcall(env, "InitFax", 3, port, baudrate, profile, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermFax(JNIEnv *env, jobject o)
{
	return logcall(env, "TermFax", 0, NULL, NULL, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendFax(JNIEnv *env, jobject o, jstring number, jstring file)
{
	return logcall(env, "SendFax", 2, number, file, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_InitPager(JNIEnv *env, jobject o, jstring port)
{
	return logcall(env, "InitPager", 1, port, NULL, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_TermPager(JNIEnv *env, jobject o)
{
	return logcall(env, "TermPager", 0, NULL, NULL, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_SendPager(JNIEnv *env, jobject o, jstring number)
{
	return logcall(env, "SendPager", 1, number, NULL, NULL, JNI_TRUE, NULL);
}

JNIEXPORT jboolean JNICALL Java_QuadeFen_NPC_DoBroadcast(JNIEnv *env, jobject o, jstring numbers, jstring files)
{
	return logcall(env, "DoBroadcast", 2, numbers, files, NULL, JNI_TRUE, NULL);
}
