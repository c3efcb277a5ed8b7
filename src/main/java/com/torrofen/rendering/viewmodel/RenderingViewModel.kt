package com.torrofen.rendering.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel
import com.torrofen.printhand.rendering.RenderedPage

/**
 * The rendered pages of the document the preview shows; the renderer sets them.
 */
class RenderingViewModel : ViewModel() {

    private val pages = MutableLiveData<List<RenderedPage>>()

    fun getPages() = pages
}
