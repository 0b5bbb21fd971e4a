/*
 * Offers a constant string as observable LiveData, keeping the mutable holder private so observers
 * can only read it.
 */
package com.devs.chineseappfinder.ui.gallery

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class GalleryViewModel : ViewModel() {
    private val _text: MutableLiveData<String> = MutableLiveData<String>().apply {
        value = "This is gallery Fragment"
    }
    val text: LiveData<String> = _text
}
