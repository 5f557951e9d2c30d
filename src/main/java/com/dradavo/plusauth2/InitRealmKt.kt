@file:JvmName("InitRealmKt")

package com.dradavo.plusauth2

import io.realm.Realm

// realm
lateinit var realm: Realm

// The property's own accessors already take the JVM names getRealm/setRealm.
@JvmName("setRealmInstance")
fun setRealm(r: Realm) {
    realm = r
}

@JvmName("getRealmInstance")
fun getRealm(): Realm = realm
