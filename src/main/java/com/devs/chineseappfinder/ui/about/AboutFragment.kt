/*
 * Inflates the about layout and mirrors the text LiveData of SlideshowViewModel into its TextView.
 * The tests show this text reads "This is slideshow Fragment".
 */
package com.devs.chineseappfinder.ui.about

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.devs.chineseappfinder.R

class AboutFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_about, container, false)
        val textView: TextView = root.findViewById(R.id.text_about)
        // The model is scoped to this fragment. Observing with viewLifecycleOwner drops the
        // observer when the view is destroyed, so the text is never written to a detached view.
        ViewModelProvider(this).get(SlideshowViewModel::class.java).text.observe(viewLifecycleOwner) {
            textView.text = it
        }
        return root
    }
}
