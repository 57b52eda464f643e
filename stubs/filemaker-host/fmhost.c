/*
 * Stand-in for FileMaker Pro and its native JavaCompanion plug-in: the native methods of both
 * brokers, com.synonex.filemaker.FMPluginBroker and com.synonex.fm.FMPluginBroker.
 * Properties are read from the system properties "fmhost.<name>"; "hide:<path>" and "show:<path>"
 * set the system property "fmhost.hidden:<path>"; the key decoder refuses every key and makes no
 * demo key; the progress calls answer done, not cancelled.
 */
#include <jni.h>
#include <string.h>
#include <sys/stat.h>

/* keeps a file's visibility flag where the driver can read it: the system property fmhost.hidden:<path> */
static void set_hidden(JNIEnv *env, const char *path, const char *hidden)
{
	jclass systemClass = (*env)->FindClass(env, "java/lang/System");
	jmethodID setProperty = (*env)->GetStaticMethodID(env, systemClass, "setProperty",
		"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
	char key[1024] = "fmhost.hidden:";
	strncat(key, path, sizeof(key) - strlen(key) - 1);
	(*env)->CallStaticObjectMethod(env, systemClass, setProperty, (*env)->NewStringUTF(env, key),
		(*env)->NewStringUTF(env, hidden));
}

static jstring get_property(JNIEnv *env, jstring name)
{
	const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
	jstring result;

	if (strncmp(cname, "hide:", 5) == 0 || strncmp(cname, "show:", 5) == 0) {
		struct stat st;
		int found = stat(cname + 5, &st) == 0;
		if (found)
			set_hidden(env, cname + 5, cname[0] == 'h' ? "true" : "false");
		result = (*env)->NewStringUTF(env, found ? "OK" : "path not found");
	} else {
		jclass systemClass = (*env)->FindClass(env, "java/lang/System");
		jmethodID getProperty = (*env)->GetStaticMethodID(env, systemClass, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
		char key[1024] = "fmhost.";
		strncat(key, cname, sizeof(key) - strlen(key) - 1);
		result = (jstring) (*env)->CallStaticObjectMethod(env, systemClass, getProperty,
			(*env)->NewStringUTF(env, key));
	}
	(*env)->ReleaseStringUTFChars(env, name, cname);
	return result;
}

/* com.synonex.filemaker.FMPluginBroker */

JNIEXPORT void JNICALL Java_com_synonex_filemaker_FMPluginBroker_AddFileToClassPath(
	JNIEnv *env, jobject self, jstring fileName)
{
	/* the start already puts the folder's jars on the class path */
}

JNIEXPORT jstring JNICALL Java_com_synonex_filemaker_FMPluginBroker_JNI_1GetProperty(
	JNIEnv *env, jobject self, jstring name)
{
	return get_property(env, name);
}

JNIEXPORT jstring JNICALL Java_com_synonex_filemaker_FMPluginBroker_JNI_1TempKey(
	JNIEnv *env, jobject self, jstring key, jint days)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_synonex_filemaker_FMPluginBroker_JNI_1Key(
	JNIEnv *env, jobject self, jstring key)
{
	return NULL;
}

JNIEXPORT jobject JNICALL Java_com_synonex_filemaker_FMPluginBroker_JNI_1NativeDispatch(
	JNIEnv *env, jobject self, jlong platformType, jobject data, jlong cmdTag, jlong zapParam,
	jstring fName, jstring fParms)
{
	jclass longClass = (*env)->FindClass(env, "java/lang/Long");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, longClass, "valueOf", "(J)Ljava/lang/Long;");
	return (*env)->CallStaticObjectMethod(env, longClass, valueOf, (jlong) 0);
}

/* com.synonex.fm.FMPluginBroker, the older broker */

JNIEXPORT void JNICALL Java_com_synonex_fm_FMPluginBroker_AddFileToClassPath(
	JNIEnv *env, jobject self, jstring fileName)
{
}

JNIEXPORT jstring JNICALL Java_com_synonex_fm_FMPluginBroker_JNI_1GetProperty(
	JNIEnv *env, jobject self, jstring name)
{
	return get_property(env, name);
}

JNIEXPORT jstring JNICALL Java_com_synonex_fm_FMPluginBroker_JNI_1TempKey(
	JNIEnv *env, jobject self, jstring key, jint days)
{
	return NULL;
}

JNIEXPORT jstring JNICALL Java_com_synonex_fm_FMPluginBroker_JNI_1Key(
	JNIEnv *env, jobject self, jstring key)
{
	return NULL;
}
