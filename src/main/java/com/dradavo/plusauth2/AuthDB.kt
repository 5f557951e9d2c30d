/*
 * Defines a Realm-persisted record of one site's login credentials, key pair, OTP secret and HOTP
 * counter, with every field defaulted to a placeholder value instead of null.
 */
package com.dradavo.plusauth2

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import java.util.UUID

/**
 * The class is open and every constructor parameter has a default, which gives Kotlin the
 * no-argument constructor Realm needs; uid draws a fresh random UUID for each instance unless one
 * is passed in.
 */
@RealmClass
open class AuthDB (
        @PrimaryKey open var uid: String = UUID.randomUUID().toString(),
        open var auth_mode: Int = 0,
        open var site_name: String = "No Name",
        open var user_name: String = "No Name",
        open var user_pass: String = "No Pass",
        open var private_key: String = "No Private Key",
        open var public_key: String = "No Public Key",
        open var site_id: Int = 0,
        open var start_datetime: String = "2018/01/01 00:00:00",
        open var url: String = "No URL",
        open var userd: String = "No Userd",
        open var uuid: String = "No uuid",
        open var otp_secret: String = "No Secret",
        open var auth_type: Int = 0,
        open var hotp_counter: Int = 0
) : RealmObject()
