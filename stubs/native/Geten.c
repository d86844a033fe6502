/*
 * 代替品（スタブ）: ゲーム本体（C++）のネイティブライブラリ libGeten。
 * Java が宣言する native メソッドをすべて実装し、呼ばれたメソッド名と引数を
 * 標準出力（System.out）に1行ずつ出すだけで、それ以上のことはしない。
 */
#include <jni.h>
#include <stdio.h>

/* 1行を System.out に出す */
static void println(JNIEnv *env, const char *line)
{
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID outId = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, outId);
	jclass printStream = (*env)->GetObjectClass(env, out);
	jmethodID printlnId = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, printlnId, (*env)->NewStringUTF(env, line));
}

static void printInt(JNIEnv *env, const char *name, jint value)
{
	char line[128];
	snprintf(line, sizeof(line), "native %s(%d)", name, (int) value);
	println(env, line);
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_Geten_nativeSoundDidFinishPlaying(JNIEnv *env, jclass clazz, jint soundHandle)
{
	printInt(env, "soundDidFinishPlaying", soundHandle);
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_Geten_nativeSoundInToSound(JNIEnv *env, jclass clazz, jint soundHandle)
{
	printInt(env, "soundInToSound", soundHandle);
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_Geten_nativeSoundOutOfSound(JNIEnv *env, jclass clazz, jint soundHandle)
{
	printInt(env, "soundOutOfSound", soundHandle);
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_Geten_nativeMovieFinish(JNIEnv *env, jclass clazz)
{
	println(env, "native movieFinish()");
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_Geten_nativeReloadAlarmList(JNIEnv *env, jclass clazz)
{
	println(env, "native reloadAlarmList()");
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_EditActivity_successTweet(JNIEnv *env, jclass clazz)
{
	println(env, "native successTweet()");
}

JNIEXPORT void JNICALL Java_jp_co_obnonix_Geten_EditTextActivity_nativeEditTextFinish(JNIEnv *env, jclass clazz, jstring str)
{
	char line[1024];
	const char *text = str == NULL ? NULL : (*env)->GetStringUTFChars(env, str, NULL);
	snprintf(line, sizeof(line), "native editTextFinish(%s)", text == NULL ? "null" : text);
	if (text != NULL) {
		(*env)->ReleaseStringUTFChars(env, str, text);
	}
	println(env, line);
}
