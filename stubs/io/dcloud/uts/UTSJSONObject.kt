// Stand-in for the app runtime's io.dcloud.uts.UTSJSONObject, which no registry serves: the
// options that JavaScript passes and the results that go back, with only the members used here.
package io.dcloud.uts

open class UTSJSONObject {
    private val values = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = values[key]

    operator fun set(key: String, value: Any?) {
        values[key] = value
    }

    override fun toString(): String =
        values.entries.joinToString(", ", "{", "}") { (k, v) -> if (v is String) "\"$k\": \"$v\"" else "\"$k\": $v" }
}
