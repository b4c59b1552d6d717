/*
 * Part of the Cloud Firestore replacement (see FirebaseFirestore.kt): turns the app's model
 * objects into stored fields and back, by their getters, setters and fields, with @PropertyName
 * naming a field that a Kotlin name cannot spell.
 */
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Date

internal object CustomClassMapper {

    fun toMap(data: Any): Map<String, Any?> = when (data) {
        is Map<*, *> -> data.entries.associate { it.key.toString() to toValue(it.value) }
        else -> getters(data.javaClass).mapValues { toValue(it.value.invoke(data)) }
    }

    /** Stored form of one value: whole numbers as Long, other numbers as Double, objects as maps. */
    fun toValue(value: Any?): Any? = when (value) {
        // Any FieldValue becomes the device's current time here, whereas Firestore applies a
        // server timestamp, deletion, increment or array change on the server.
        null, is String, is Boolean, is Date -> value
        is FieldValue -> Date()
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Enum<*> -> value.name
        is Collection<*> -> value.map { toValue(it) }
        else -> toMap(value)
    }

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>): T {
        val instance = type.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for ((name, value) in data) {
            val setter = setters(type)[name]
            if (setter != null) {
                setter.invoke(instance, fromValue(value, setter.parameterTypes[0]))
                continue
            }
            val field = field(type, name) ?: continue
            field.isAccessible = true
            field.set(instance, fromValue(value, field.type))
        }
        return instance
    }

    private fun fromValue(value: Any?, type: Class<*>): Any? = when {
        value == null -> null
        // A Long beyond the Int range wraps silently here, whereas Firestore's mapper throws:
        // 4294967297 becomes 1.
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as Number).toInt()
        type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as Number).toLong()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as Number).toDouble()
        type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType -> (value as Number).toFloat()
        // An enum-typed target falls through to the last branch and gets the stored name as a
        // String here, whereas Firestore converts the name back to the constant.
        type == String::class.java -> value.toString()
        value is Map<*, *> && !Map::class.java.isAssignableFrom(type) ->
            @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, type)
        else -> value
    }

    private fun getters(type: Class<*>): Map<String, Method> = type.methods
        .filter { it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.declaringClass != Any::class.java }
        .mapNotNull { method -> propertyName(method, "get", "is")?.let { it to method } }
        .toMap()

    private fun setters(type: Class<*>): Map<String, Method> = type.methods
        .filter { it.parameterCount == 1 && !Modifier.isStatic(it.modifiers) }
        .mapNotNull { method -> propertyName(method, "set")?.let { it to method } }
        .toMap()

    private fun propertyName(method: Method, vararg prefixes: String): String? {
        method.getAnnotation(PropertyName::class.java)?.let { return it.value }
        val prefix = prefixes.firstOrNull { method.name.startsWith(it) && method.name.length > it.length } ?: return null
        if (prefix == "get" && method.name == "getClass") return null
        if (method.name.matches(Regex("component\\d+"))) return null
        return method.name.substring(prefix.length).replaceFirstChar { it.lowercaseChar() }
    }

    private fun field(type: Class<*>, name: String): Field? =
        generateSequence<Class<*>>(type) { it.superclass }
            .mapNotNull { c -> c.declaredFields.firstOrNull { it.name == name && !Modifier.isStatic(it.modifiers) } }
            .firstOrNull()
}
