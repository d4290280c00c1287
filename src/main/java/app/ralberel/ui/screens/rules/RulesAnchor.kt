/*
 * Names each rules section and pairs it with a fixed string key that is used to look the section
 * up.
 */
package app.ralberel.ui.screens.rules

enum class RulesAnchor(val key: String) {
    MATCHES("matches"),
    CONFIRMATION("confirmation"),
    INVITES("invites"),
    RATING("rating"),
    AMERICANO("americano");

    companion object {
        /**
         * This searches the entries in order. A null or unmatched key returns null instead of
         * throwing.
         */
        fun fromKey(key: String?): RulesAnchor? = entries.firstOrNull { it.key == key }
    }
}
