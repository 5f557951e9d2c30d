/*
 * Declares one top-level mutable Boolean flag, initially false.
 */
@file:JvmName("BarcodeControllerKt")

package com.dradavo.plusauth2

var flushFlg = false
