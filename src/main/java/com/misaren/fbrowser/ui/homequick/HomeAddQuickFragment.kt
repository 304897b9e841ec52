/*
 * Shows a form with a name field and a URL field and passes a valid pair to
 * HomeQuickRepository.addToHomeQuick. The layout is inflated in onCreateView. The listeners are
 * attached in onActivityCreated, which runs after the view exists, so requireView() succeeds
 * there. Two text watchers mark each field with an error as the user types, and the add button
 * checks both fields again rather than reading the error state.
 */
package com.misaren.fbrowser.ui.homequick

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.textfield.TextInputLayout
import com.misaren.fbrowser.R

class HomeAddQuickFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home_add_quick, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The !! requires each TextInputLayout to wrap an EditText; without one, this throws when
        // the fragment starts.
        requireView().findViewById<TextInputLayout>(R.id.text_field_name).editText!!
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                // Blank text such as three spaces sets the error, while non-blank text clears it.
                // No error shows until the field has been edited.
                override fun afterTextChanged(editable: Editable?) {
                    if (editable != null && editable.isBlank()) {
                        requireView().findViewById<TextInputLayout>(R.id.text_field_name).error =
                            getString(R.string.error_name_is_empty)
                    } else {
                        requireView().findViewById<TextInputLayout>(R.id.text_field_name).error =
                            null
                    }
                }

            })

        requireView().findViewById<TextInputLayout>(R.id.text_field_url).editText!!
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(editable: Editable?) {
                    // Text that URLUtil does not accept sets this error; for example, an empty
                    // field or "example.com" without a scheme.
                    if (!URLUtil.isValidUrl(editable?.toString())) {
                        requireView().findViewById<TextInputLayout>(R.id.text_field_url).error =
                            getString(R.string.error_url_is_empty)
                    } else {
                        requireView().findViewById<TextInputLayout>(R.id.text_field_url).error =
                            null
                    }
                }

            })

        // Clicking with invalid input does nothing here: no error is set and nothing is saved.
        requireView().findViewById<Button>(R.id.btn_add).setOnClickListener {
            val title = requireView().findViewById<TextInputLayout>(R.id.text_field_name).editText!!.text.toString()
            val url = requireView().findViewById<TextInputLayout>(R.id.text_field_url).editText!!.text.toString()

            // Duplicate URLs are not checked here; the repository rejects them.
            if (!title.isBlank() && URLUtil.isValidUrl(url)) {
                HomeQuickRepository.addToHomeQuick(
                    lifecycleScope,
                    title,
                    url
                )
            }
        }
    }
}
