@file:JvmName("InitRealmKt")

package com.dradavo.plusauth2

import io.realm.Realm

// realm
lateinit var realm: Realm
