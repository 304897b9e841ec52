package com.misaren.fbrowser.ui.guide

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.fragment.app.Fragment
import com.misaren.fbrowser.R

private const val ARG_PARAM1 = "param1"

/**
 * A simple [Fragment] subclass.
 * Use the [PhotoFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PhotoFragment : Fragment() {
    /**
     * Stays null when created without arguments, leaving the image unset.
     */
    private var pathRes: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Bundle.getInt yields 0 when the key is absent.
            pathRes = it.getInt(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photo, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The image is set only when a resource id was supplied.
        this.pathRes?.let {
            requireView().findViewById<ImageFilterView>(R.id.iv_guide).setImageResource(it)
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment showing the given drawable.
         *
         * @param pathRes Drawable resource id to show.
         * @return A new instance of fragment PhotoFragment.
         */
        @JvmStatic
        fun newInstance(pathRes: Int) = PhotoFragment().apply {
            // Kept in arguments so the id survives when the framework recreates the fragment.
            arguments = Bundle().apply {
                putInt(ARG_PARAM1, pathRes)
            }
        }
    }
}
