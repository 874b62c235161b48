/*
 * Stand-in for the native bridge library (sjc64.melritia.*) of com.melritia.internal.JniConnection.
 * It embeds Mono in the JVM, loads the stand-in engine from the path that init receives and hands
 * each command to it as bytes; the engine's callbacks go back to the JniConnection object that
 * called init (see README).
 */
#include <dlfcn.h>
#include <stdlib.h>
#include <jni.h>
#include <mono/jit/jit.h>
#include <mono/metadata/assembly.h>
#include <mono/metadata/mono-debug.h>
#include <mono/metadata/mono-config.h>
#include <mono/metadata/threads.h>

static JavaVM *jvm;
static jobject connection;
static jmethodID executeCallBack, executeCallBackWithResult;
static MonoDomain *domain;
static MonoMethod *execute, *getFieldValueWired, *getValueByIndexWired;

static MonoArray *to_mono(JNIEnv *env, jbyteArray bytes)
{
	jsize length = (*env)->GetArrayLength(env, bytes);
	MonoArray *array = mono_array_new(domain, mono_get_byte_class(), length);
	(*env)->GetByteArrayRegion(env, bytes, 0, length, mono_array_addr(array, jbyte, 0));
	return array;
}

static jbyteArray to_java(JNIEnv *env, MonoArray *array)
{
	jsize length = array ? mono_array_length(array) : 0;
	jbyteArray bytes = (*env)->NewByteArray(env, length);
	if (length > 0)
		(*env)->SetByteArrayRegion(env, bytes, 0, length, mono_array_addr(array, jbyte, 0));
	return bytes;
}

/* Internal call of SicsClrController.Engine: runs on whatever thread raised the event. */
static MonoArray *call_back(MonoArray *message, MonoBoolean withResult)
{
	JNIEnv *env;
	jobject target = connection;
	MonoArray *result = NULL;
	if (target == NULL)
		return NULL;
	if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) != JNI_OK
			&& (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL) != JNI_OK)
		return NULL;
	jbyteArray bytes = to_java(env, message);
	if (withResult) {
		jobject answer = (*env)->CallObjectMethod(env, target, executeCallBackWithResult, bytes);
		if (answer != NULL && !(*env)->ExceptionCheck(env))
			result = to_mono(env, answer);
		if (answer != NULL)
			(*env)->DeleteLocalRef(env, answer);
	} else {
		(*env)->CallVoidMethod(env, target, executeCallBack, bytes);
	}
	if ((*env)->ExceptionCheck(env)) {
		/* A listener's exception is printed; the .NET call goes on. */
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
	(*env)->DeleteLocalRef(env, bytes);
	return result;
}

static jbyteArray run(JNIEnv *env, MonoMethod *method, jbyteArray first, jbyteArray second)
{
	mono_thread_attach(domain);
	void *args[2] = { to_mono(env, first), second ? to_mono(env, second) : NULL };
	MonoObject *exception = NULL;
	MonoArray *result = (MonoArray *) mono_runtime_invoke(method, NULL, args, &exception);
	if (exception != NULL) {
		char *text = mono_string_to_utf8(mono_object_to_string(exception, NULL));
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), text);
		mono_free(text);
		return NULL;
	}
	return to_java(env, result);
}

JNIEXPORT jstring JNICALL Java_com_melritia_internal_JniConnection_init(JNIEnv *env, jobject self,
		jstring clrPath, jstring apartmentState, jstring threadsManPath)
{
	if (domain == NULL) {
		/* The JVM loads this library locally; Mono's own P/Invokes need its symbols global. */
		dlopen("libmonosgen-2.0.so.1", RTLD_NOW | RTLD_GLOBAL);
		mono_config_parse(NULL);
		/* The JVM raises SIGSEGV in its own code on purpose (null checks, safepoints): Mono
		   hands the signals that are not its own to the JVM's handlers. */
		mono_set_signal_chaining(1);
		/* Mono's default hybrid suspend needs the embedder to mark each thread that leaves managed
		   code (Java threads calling in, callbacks going out to Java) as safe for the GC; this
		   bridge does not, and a stop-the-world then hangs: Mono suspends threads itself. */
		setenv("MONO_THREADS_SUSPEND", "preemptive", 1);
		/* Reads the symbols beside an assembly, so that stack frames name their file and line. */
		mono_debug_init(MONO_DEBUG_FORMAT_MONO);
		domain = mono_jit_init_version("melritia", "v4.0.30319");
		mono_add_internal_call("SicsClrController.Engine::CallBack", call_back);
	}
	mono_thread_attach(domain);
	(*env)->GetJavaVM(env, &jvm);
	jclass type = (*env)->GetObjectClass(env, self);
	executeCallBack = (*env)->GetMethodID(env, type, "ExecuteCallBack", "(Ljava/lang/Object;)V");
	executeCallBackWithResult = (*env)->GetMethodID(env, type, "ExecuteCallBackWithResult", "(Ljava/lang/Object;)Ljava/lang/Object;");
	connection = (*env)->NewGlobalRef(env, self);

	/* The engine file is deleted as soon as init returns, so it is loaded here. */
	const char *path = (*env)->GetStringUTFChars(env, clrPath, NULL);
	MonoAssembly *assembly = mono_domain_assembly_open(domain, path);
	(*env)->ReleaseStringUTFChars(env, clrPath, path);
	if (assembly == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "The engine cannot be loaded.");
		return NULL;
	}
	MonoClass *engine = mono_class_from_name(mono_assembly_get_image(assembly), "SicsClrController", "Engine");
	execute = mono_class_get_method_from_name(engine, "Execute", 1);
	getFieldValueWired = mono_class_get_method_from_name(engine, "GetFieldValueWired", 2);
	getValueByIndexWired = mono_class_get_method_from_name(engine, "GetValueByIndexWired", 2);

	const char *state = (*env)->GetStringUTFChars(env, apartmentState, NULL);
	void *args[1] = { mono_string_new(domain, state) };
	(*env)->ReleaseStringUTFChars(env, apartmentState, state);
	mono_runtime_invoke(mono_class_get_method_from_name(engine, "Init", 1), NULL, args, NULL);
	return NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_sendCommandBinary(JNIEnv *env, jobject self, jbyteArray command)
{
	return run(env, execute, command, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getFieldValueWiredNative(JNIEnv *env, jobject self,
		jbyteArray fieldName, jbyteArray destObjectOid)
{
	return run(env, getFieldValueWired, fieldName, destObjectOid);
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getValueByIndexWiredNative(JNIEnv *env, jobject self,
		jbyteArray destObjOid, jbyteArray index)
{
	return run(env, getValueByIndexWired, destObjOid, index);
}

/*
 * Called by the shutdown hook. Mono stays up until the process ends (mono_jit_cleanup waits for
 * the engine's threads and could hang the exit); callbacks into the exiting JVM stop here.
 */
JNIEXPORT void JNICALL Java_com_melritia_internal_JniConnection_unload(JNIEnv *env, jobject self)
{
	connection = NULL;
}
