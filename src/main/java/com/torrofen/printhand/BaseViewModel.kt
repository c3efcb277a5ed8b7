package com.torrofen.printhand

import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel()
