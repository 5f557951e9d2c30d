/*
 * Stores a new OTP secret in three successive Realm transactions. The first makes the user name
 * unique for the issuer, the second creates the AuthDB record, and the third renumbers site_id
 * across records with auth_mode 1 to 4. The numbered name is written back into name.element, so
 * holders of that Ref see the name actually stored.
 */
package com.dradavo.plusauth2

import io.realm.Realm
import java.util.UUID
import kotlin.jvm.internal.Ref

internal fun runSaveSecret(
    issuer: Ref.ObjectRef<String>,
    name: Ref.ObjectRef<String>,
    secret: String,
    type: Ref.ObjectRef<OtpProvider.OtpType>,
    counter: Ref.IntRef
){
    // realm作成
    setRealm(Realm.getDefaultInstance())
    getRealm().executeTransaction {
        val userNames = mutableListOf<String?>()
        val sameIssuer = getRealm().where(AuthDB::class.java).equalTo("site_name", issuer.element).findAll()
        for (i in sameIssuer) {
            userNames.add(i.user_name)
        }
        // Append "(n)" to the user name when it already exists for this issuer
        if (userNames.contains(name.element)) {
            // The list includes the name itself, so at most size-1 numbered names can be taken and
            // 1..size always holds a free one. For example, with "bob" and "bob(1)" present, the
            // name becomes "bob(2)".
            for (i in 1..userNames.size) {
                val numberedName = name.element + "(" + i + ")"
                if (!userNames.contains(numberedName)) {
                    name.element = numberedName
                    break
                }
            }
        }
    }
    getRealm().close()
    setRealm(Realm.getDefaultInstance())
    getRealm().executeTransaction {
        val authDB = getRealm().createObject(AuthDB::class.java, UUID.randomUUID().toString())
        authDB.auth_mode = 2
        name.element?.let {it1 -> authDB.user_name = it1}
        authDB.site_name = issuer.element
        authDB.otp_secret = secret
        authDB.auth_type = type.element.value
        // This value is provisional, because the renumbering pass below reassigns it.
        authDB.site_id = 99
        authDB.hotp_counter = counter.element
        getRealm().copyToRealm(authDB)
    }
    getRealm().close()

    var position = 0
    setRealm(Realm.getDefaultInstance())
    // The records are renumbered 0, 1, 2 and so on in result order, which gives the new record a
    // real position.
    getRealm().executeTransaction {
        val users =
            getRealm().where(AuthDB::class.java).between("auth_mode", 1, 4).findAll()
        if (users == null) {
            Logger.warn("setPosition", "User Not found.")
        } else {
            Logger.info("setPosition", "User found.")
            for (item in users.withIndex()) {
                users[item.index]?.site_id = position
                position++
                getRealm().copyToRealmOrUpdate(users)
            }
        }
    }
    getRealm().close()
}
