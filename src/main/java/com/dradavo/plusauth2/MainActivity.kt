package com.dradavo.plusauth2

var CONNECT_COUNT: Int = 0

var otpProvider: OtpProvider? = null

const val UID = "0000"

var CONNECT_UID: String = "0000"

var SITE_ID: String = "0"

const val SITE_NAME = "siteName"
const val SITE_STATUS = "Status"
const val LABEL_PAGE = "labelText"
const val START_DATETIME = "startDatetime"
const val AUTH_TYPE = "authType"
var authType: Int = 0

/**
 * Standard Java signature algorithm name: SHA-256 digest with RSA.
 */
const val SIGN_ALGORITHM = "SHA256withRSA"

const val MNG_KEY = 1

const val USER_NAME = "userName"

const val OTP_SECRET = "otpSecret"

/**
 * Matches the device-credential confirmation result to its request.
 */
const val REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS = 1
