package com.torrofen.printhand

/** The base of the pickers that sign in to an account. */
open class AuthPickerActivity : BaseActivity()
