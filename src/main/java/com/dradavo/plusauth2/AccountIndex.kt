package com.dradavo.plusauth2

import com.google.common.base.Preconditions
import java.io.Serializable

class AccountIndex
/**
 * Create an AccountIndex.
 */
(
        /**
         * Returns entity name.
         * This is not necessarily the same as the name of the entry shown on the UI.
         */
        val name: String,
        
        /**
         * Returns the entity's issuer, or null if no issuer is set.
         */
        val issuer: String?,

        /**
         * Returns the entity's secret.
         */
        val secret: String) : Serializable {

    init {
        Preconditions.checkNotNull(name)
    }

    /**
     * Strip this entity's name of the issuer, if possible.
     *
     *
     * The 'name' field of this key is typically either:
     *
     *
     *  * [issuer]:username
     *  * username
     *
     *
     * @return the stripped name
     */
    val strippedName: String
        get() = if (!Utilities.isNullOrEmpty(issuer) && name.startsWith(issuer + ":")) {
            // Name "Example: bob " with issuer "Example" gives "bob"; trimming removes spaces and
            // control characters.
            name.substring(issuer!!.length + 1).trim { it <= ' ' }
        } else {
            name.trim { it <= ' ' }
        }

    override fun toString(): String {
        // Prefixes the issuer only when missing, so "bob" prints as "Example:bob" without
        // doubling.
        return if (!Utilities.isNullOrEmpty(issuer) && !name.startsWith(issuer + ":")) {
            "$issuer:$name"
        } else {
            name
        }
    }

    // Equality ignores the secret; only issuer and name count.
    override fun equals(other: Any?): Boolean {
        return if (other is AccountIndex) {
            issuer == other.issuer && name == other.name
        } else false
    }

    // Uses the same fields as equals, so equal entries always get equal hashes.
    override fun hashCode(): Int {
        return if (issuer == null) {
            name.hashCode()
        } else {
            (name + "|" + issuer).hashCode()
        }
    }
}
