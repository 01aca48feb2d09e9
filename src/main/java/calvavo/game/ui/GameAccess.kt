/*
 * Gives reflective access to the fields and methods of any object or class, routing every
 * reflection call through method handles bound to the Class, Field and Method APIs instead of
 * calling them directly. Each class is scanned once, and its member lists are cached in concurrent
 * maps. FieldSlot and MethodSlot wrap a raw member, read its name and types when they are built,
 * and make the member accessible before each read, write or call. The extension functions filter
 * those cached lists, and the get and invoke operators require exactly one match, throwing
 * IllegalArgumentException otherwise.
 */
package calvavo.game.ui

import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap

object GameAccess {
    private val lookup = MethodHandles.lookup()

    /**
     * Class is a bootstrap class, so its loader is null and forName resolves the name through the
     * bootstrap loader; passing false means no static initializer runs.
     */
    private fun runtimeType(name: String): Class<*> =
        Class.forName(name, false, Class::class.java.classLoader)

    private val fieldType = runtimeType("java.lang.reflect.Field")
    private val methodType = runtimeType("java.lang.reflect.Method")

    private fun handle(owner: Class<*>, name: String, result: Class<*>, vararg args: Class<*>): MethodHandle {
        // asFixedArity keeps a trailing array parameter, such as the Object[] of Method.invoke, as
        // one argument instead of collecting spread values into it.
        return lookup.findVirtual(owner, name, MethodType.methodType(result, args.toList())).asFixedArity()
    }

    private val fieldsHandle = handle(Class::class.java, "getDeclaredFields", runtimeType("[Ljava.lang.reflect.Field;"))
    private val methodsHandle = handle(Class::class.java, "getMethods", runtimeType("[Ljava.lang.reflect.Method;"))
    private val declaredMethodsHandle = handle(Class::class.java, "getDeclaredMethods", runtimeType("[Ljava.lang.reflect.Method;"))
    private val accessible = handle(
        runtimeType("java.lang.reflect.AccessibleObject"),
        "setAccessible",
        Void.TYPE,
        Boolean::class.javaPrimitiveType!!
    )
    private val fieldName = handle(fieldType, "getName", String::class.java)
    private val fieldKind = handle(fieldType, "getType", Class::class.java)
    private val fieldModifiers = handle(fieldType, "getModifiers", Int::class.javaPrimitiveType!!)
    private val fieldRead = handle(fieldType, "get", Any::class.java, Any::class.java)
    private val fieldWrite = handle(fieldType, "set", Void.TYPE, Any::class.java, Any::class.java)
    private val methodName = handle(methodType, "getName", String::class.java)
    private val parameters = handle(methodType, "getParameterTypes", runtimeType("[Ljava.lang.Class;"))
    private val methodCall = handle(methodType, "invoke", Any::class.java, Any::class.java, Array<Any>::class.java)

    /**
     * Keys are exact classes, so a subclass and its superclass get separate entries; each field
     * entry holds only the fields that class itself declares.
     */
    private val fieldCache = ConcurrentHashMap<Class<*>, List<FieldSlot>>()
    /**
     * Unlike the field cache, each entry holds the merged method list for the whole hierarchy
     * above its key class.
     */
    private val methodCache = ConcurrentHashMap<Class<*>, List<MethodSlot>>()

    /**
     * Wrapper types let primitive and boxed types compare equal, so a field declared as int
     * matches a query for Integer, and isInstance works on boxed argument values.
     */
    private fun boxed(type: Class<*>): Class<*> = when (type) {
        Int::class.javaPrimitiveType -> Int::class.javaObjectType
        Float::class.javaPrimitiveType -> Float::class.javaObjectType
        Boolean::class.javaPrimitiveType -> Boolean::class.javaObjectType
        Double::class.javaPrimitiveType -> Double::class.javaObjectType
        Long::class.javaPrimitiveType -> Long::class.javaObjectType
        Short::class.javaPrimitiveType -> Short::class.javaObjectType
        Byte::class.javaPrimitiveType -> Byte::class.javaObjectType
        Char::class.javaPrimitiveType -> Char::class.javaObjectType
        else -> type
    }

    class FieldSlot(private val member: Any) {
        val name = fieldName.invokeWithArguments(listOf(member)) as String
        val type = fieldKind.invokeWithArguments(listOf(member)) as Class<*>
        val isStatic = (fieldModifiers.invokeWithArguments(listOf(member)) as Int) and Modifier.STATIC != 0
        val isFinal = (fieldModifiers.invokeWithArguments(listOf(member)) as Int) and Modifier.FINAL != 0
        val modifiers = fieldModifiers.invokeWithArguments(listOf(member)) as Int

        /**
         * Accessibility is set again before every access rather than once at construction.
         */
        private fun expose() { accessible.invokeWithArguments(listOf(member, true)) }
        fun get(instance: Any): Any? { expose(); return fieldRead.invokeWithArguments(listOf(member, instance)) }
        operator fun set(instance: Any, value: Any?) { expose(); fieldWrite.invokeWithArguments(listOf(member, instance, value)) }
    }

    class MethodSlot(private val member: Any) {
        val name = methodName.invokeWithArguments(listOf(member)) as String
        val types = (parameters.invokeWithArguments(listOf(member)) as Array<Class<*>>).toList()

        operator fun invoke(instance: Any, vararg args: Any?): Any? {
            accessible.invokeWithArguments(listOf(member, true))
            // A Class receiver stands for a static call, so no instance is passed.
            return methodCall.invokeWithArguments(listOf(member, instance.takeUnless { it is Class<*> }, args))
        }

        fun callOn(instance: Any, vararg args: Any?): Any? = invoke(instance, *args)
    }

    /**
     * A Class receiver means its static members are searched; any other receiver uses its runtime
     * class.
     */
    private fun Any.typeOf(): Class<*> = if (this is Class<*>) this else this::class.java

    fun Any.getFieldsMatching(
        name: String? = null,
        type: Class<*>? = null,
        fieldAssignableTo: Class<*>? = null,
        searchSuperclass: Boolean = false
    ): List<FieldSlot> {
        val result = ArrayList<FieldSlot>()
        var cls: Class<*>? = typeOf()
        while (cls != null) {
            val current = cls
            val fields = fieldCache.getOrPut(current) {
                (fieldsHandle.invokeWithArguments(listOf(current)) as Array<Any?>)
                    .filterNotNull().map(::FieldSlot)
            }
            result += fields.filter { field ->
                (name == null || field.name == name) &&
                    (type == null || boxed(type) == boxed(field.type)) &&
                    (fieldAssignableTo == null || boxed(fieldAssignableTo).isAssignableFrom(boxed(field.type)))
            }
            // Without searchSuperclass the loop runs only once, for the starting class.
            cls = if (searchSuperclass) current.superclass else null
        }
        return result
    }

    fun Any.getMethodsMatching(name: String? = null, numOfParams: Int? = null): List<MethodSlot> {
        // Declared methods are gathered from the start class upward, then the public methods from
        // getMethods are added, which includes inherited interface methods.
        val methods = methodCache.getOrPut(typeOf()) {
            val result = ArrayList<MethodSlot>()
            var current: Class<*>? = typeOf()
            while (current != null) {
                val c = current
                result += (declaredMethodsHandle.invokeWithArguments(listOf(c)) as Array<Any?>)
                    .filterNotNull().map(::MethodSlot)
                current = c.superclass
            }
            result += (methodsHandle.invokeWithArguments(listOf(typeOf())) as Array<Any?>)
                .filterNotNull().map(::MethodSlot)
            // Only the first entry for each name and parameter list is kept, and the list is built
            // from the bottom class upward, so an override declared in a subclass hides the
            // superclass version.
            result.distinctBy { it.name to it.types }
        }
        return methods.filter { method ->
            (name == null || method.name == name) &&
                (numOfParams == null || method.types.size == numOfParams)
        }
    }

    /**
     * Reads every instance field whose type is assignable to the requested type, including fields
     * of superclasses, and skips any read that throws. Two fields holding the same object count
     * once. Zero distinct values, or two or more, give null.
     */
    fun <T> uniqueFieldValue(target: Any, type: Class<T>): T? {
        val values = target
            .getFieldsMatching(fieldAssignableTo = type, searchSuperclass = true)
            .filter { !it.isStatic }
            .mapNotNull { runCatching { it.get(target) }.getOrNull() }
            .filter { type.isInstance(it) }
            .distinctBy(System::identityHashCode)
        return values.singleOrNull()?.let(type::cast)
    }

    operator fun Any.get(type: Class<*>, searchSuperclass: Boolean = false): Any? {
        val slots = getFieldsMatching(fieldAssignableTo = type, searchSuperclass = searchSuperclass)
        // With searchSuperclass left false, a field of the right type that is declared only in a
        // superclass is not found, and this check fails.
        require(slots.size == 1) {
            "Expected one ${type.name} field on ${typeOf().name}, found ${slots.size}"
        }
        return slots.single().get(this)
    }

    // Plain-function forms of the extensions, as most callers write them: GameAccess.invoke(target, "name", args...).
    @JvmName("invokeOn")
    fun invoke(target: Any, name: String, vararg args: Any?): Any? = target.invoke(name, *args)

    @JvmName("methodsOf")
    fun getMethodsMatching(target: Any, name: String? = null, numOfParams: Int? = null): List<MethodSlot> =
        target.getMethodsMatching(name, numOfParams)

    @JvmName("fieldsOf")
    fun getFieldsMatching(
        target: Any,
        name: String? = null,
        type: Class<*>? = null,
        fieldAssignableTo: Class<*>? = null,
        searchSuperclass: Boolean = false
    ): List<FieldSlot> = target.getFieldsMatching(name, type, fieldAssignableTo, searchSuperclass)

    fun getFieldsOfType(target: Any, type: Class<*>): List<FieldSlot> = target.getFieldsMatching(type = type)

    operator fun Any.invoke(name: String, vararg args: Any?): Any? {
        // A null argument fits any non-primitive parameter, and a boxed value such as an Integer
        // fits an int parameter.
        val candidates = getMethodsMatching(name, args.size).filter { method ->
            method.types.zip(args.toList()).all { (type, value) ->
                if (value == null) !type.isPrimitive else boxed(type).isInstance(value)
            }
        }
        // Prefer a single overload whose parameter types equal the argument classes.
        val exact = candidates.filter { method ->
            method.types.zip(args.toList()).all { (type, value) ->
                value == null || boxed(type) == value.javaClass
            }
        }
        // For example, with foo(String) and foo(Object) and the argument "a", exact holds only
        // foo(String), so foo(String) is chosen. With foo(CharSequence) and foo(Object), exact is
        // empty, two candidates remain, and the check below fails.
        val selected = if (exact.size == 1) exact else candidates.distinctBy { it.types }
        require(selected.size == 1) {
            "Ambiguous or missing ${typeOf().name}.$name/${args.size}: ${selected.size} matches"
        }
        // When the receiver is a Class, MethodSlot passes null as the target, so the call is made
        // as a static call.
        return selected.single().invoke(this, *args)
    }
}
