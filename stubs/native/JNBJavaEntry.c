/*
 * STAND-IN for the native library JNBJavaEntry, which hosts the CLR in the JVM's process and reads
 * window handles; these machines lack it. It has exactly the natives the project declares:
 * - SharedMemClientTransport: the dotNetInit* calls record their arguments and succeed,
 *   setAssemblies keeps the list, dotNetCall hands the request bytes to the stand-in .NET side in
 *   this JVM (standin.DotNetServer.answer) and returns its reply bytes;
 * - JNBTools.fetchHandle: the AWT component's window handle through JAWT (the X11 drawable).
 *
 * Built by pom.xml with gcc into the build directory as libJNBJavaEntry.so.
 */
#include <jni.h>
#include <jawt.h>
#include <jawt_md.h>
#include <stdio.h>

static char initCall[4096];
static jobjectArray assemblies = NULL;

/* Records one init call, "name(\"first\", \"second\", model)" without the absent arguments. */
static jint recordInit(JNIEnv *env, const char *name, jstring first, jstring second, int model)
{
	jstring args[2] = {first, second};
	int n = snprintf(initCall, sizeof initCall, "%s(", name);
	for (int i = 0; i < 2 && args[i]; i++) {
		const char *text = (*env)->GetStringUTFChars(env, args[i], NULL);
		n += snprintf(initCall + n, sizeof initCall - n, "%s\"%s\"", i ? ", " : "", text);
		(*env)->ReleaseStringUTFChars(env, args[i], text);
	}
	if (model >= 0)
		n += snprintf(initCall + n, sizeof initCall - n, "%s%d", first ? ", " : "", model);
	snprintf(initCall + n, sizeof initCall - n, ")");
	fprintf(stderr, "stand-in JNBJavaEntry: %s\n", initCall);
	fflush(stderr);
	return 0;
}

#define TRANSPORT(name) Java_com_jalvivik_jnbcore_clientTransports_SharedMemClientTransport_##name

JNIEXPORT jint JNICALL TRANSPORT(dotNetInit__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring javaEntry, jint model)
{
	return recordInit(env, "dotNetInit", javaEntry, NULL, model);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInit__I)(JNIEnv *env, jclass c, jint model)
{
	return recordInit(env, "dotNetInit", NULL, NULL, model);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInit__)(JNIEnv *env, jclass c)
{
	return recordInit(env, "dotNetInit", NULL, NULL, -1);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInit__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring javaEntry)
{
	return recordInit(env, "dotNetInit", javaEntry, NULL, -1);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring javaEntry, jstring appBase, jint model)
{
	return recordInit(env, "dotNetInitAppBase", javaEntry, appBase, model);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInitAppBase__Ljava_lang_String_2I)(JNIEnv *env, jclass c, jstring javaEntry, jint model)
{
	return recordInit(env, "dotNetInitAppBase", javaEntry, NULL, model);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInitAppBase__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring javaEntry, jstring appBase)
{
	return recordInit(env, "dotNetInitAppBase", javaEntry, appBase, -1);
}

JNIEXPORT jint JNICALL TRANSPORT(dotNetInitAppBase__Ljava_lang_String_2)(JNIEnv *env, jclass c, jstring javaEntry)
{
	return recordInit(env, "dotNetInitAppBase", javaEntry, NULL, -1);
}

JNIEXPORT void JNICALL TRANSPORT(setAssemblies)(JNIEnv *env, jclass c, jobjectArray list)
{
	if (assemblies)
		(*env)->DeleteGlobalRef(env, assemblies);
	assemblies = (*env)->NewGlobalRef(env, list);
}

/* The stand-in .NET side answers the request: standin.DotNetServer.answer(in, out). */
JNIEXPORT jbyteArray JNICALL TRANSPORT(dotNetCall)(JNIEnv *env, jclass c, jbyteArray request)
{
	jclass inClass = (*env)->FindClass(env, "java/io/ByteArrayInputStream");
	jclass outClass = (*env)->FindClass(env, "java/io/ByteArrayOutputStream");
	jclass server = (*env)->FindClass(env, "standin/DotNetServer");
	if (!server)
		return NULL;
	jobject in = (*env)->NewObject(env, inClass, (*env)->GetMethodID(env, inClass, "<init>", "([B)V"), request);
	jobject out = (*env)->NewObject(env, outClass, (*env)->GetMethodID(env, outClass, "<init>", "()V"));
	(*env)->CallStaticVoidMethod(env, server, (*env)->GetStaticMethodID(env, server, "answer",
		"(Ljava/io/InputStream;Ljava/io/OutputStream;)V"), in, out);
	if ((*env)->ExceptionCheck(env))
		return NULL;
	return (*env)->CallObjectMethod(env, out, (*env)->GetMethodID(env, outClass, "toByteArray", "()[B"));
}

/* hWnd.hWnd = the drawable of the component's drawing surface (its X11 window). */
JNIEXPORT void JNICALL Java_com_jalvivik_jnbtools_JNBTools_fetchHandle(JNIEnv *env, jclass c, jobject component, jobject hWnd)
{
	JAWT awt;
	awt.version = JAWT_VERSION_9;
	if (!JAWT_GetAWT(env, &awt))
		return;
	JAWT_DrawingSurface *ds = awt.GetDrawingSurface(env, component);
	if (!ds)
		return;
	if (!(ds->Lock(ds) & JAWT_LOCK_ERROR)) {
		JAWT_DrawingSurfaceInfo *dsi = ds->GetDrawingSurfaceInfo(ds);
		if (dsi) {
			jlong drawable = ((JAWT_X11DrawingSurfaceInfo *)dsi->platformInfo)->drawable;
			(*env)->SetLongField(env, hWnd, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, hWnd), "hWnd", "J"), drawable);
			ds->FreeDrawingSurfaceInfo(dsi);
		}
		ds->Unlock(ds);
	}
	awt.FreeDrawingSurface(ds);
}
