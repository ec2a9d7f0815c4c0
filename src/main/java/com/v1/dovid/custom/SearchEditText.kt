/*
 * EditText that shows a tinted clear icon at its end while it has focus and contains text, and
 * clears both the text and the error when that icon is tapped. The view registers itself as its
 * own text, touch and focus listener. The public touch and focus setters are overridden so they
 * only store outside listeners. Those listeners are called for touches outside the icon and after
 * each focus change.
 */
package com.v1.dovid.custom

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.support.v7.widget.AppCompatEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.v1.dovid.R

class SearchEditText(context: Context, attrs: AttributeSet?)
    : AppCompatEditText(context, attrs), TextWatcher, View.OnTouchListener, View.OnFocusChangeListener {

    private var clearDraw: Drawable? = null
    private var onCustomTouchListener: OnTouchListener? = null
    private var onCustomFocusListener: OnFocusChangeListener? = null

    init {
        init()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun init() {
        val drawable = ContextCompat.getDrawable(context, R.drawable.abc_ic_clear_material)
        if (drawable != null) {
            clearDraw = DrawableCompat.wrap(drawable)
        }
        clearDraw?.apply {
            DrawableCompat.setTintList(this, hintTextColors)
            setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            // Hidden until setClearIconVisible shows it, so no touch clears a field that shows none.
            setVisible(false, false)
        }
        addTextChangedListener(this)
        // Uses the super setters because the overrides below only store outside listeners and
        // would not attach this view.
        super.setOnTouchListener(this)
        super.setOnFocusChangeListener(this)
    }

    private fun setClearIconVisible(visible: Boolean?) {
        // A null flag, from null text, leaves the icon as it is.
        visible ?: return
        clearDraw?.setVisible(visible, false)
        setCompoundDrawables(
            null, null,
            if (visible) clearDraw else null,
            null
        )
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        if (isFocused) {
            // Only reacts while the field has focus, so text set on an unfocused field does not
            // show the icon.
            setClearIconVisible(text?.isNotEmpty())
        }
    }

    override fun onTouch(view: View?, motionEvent: MotionEvent?): Boolean {
        return motionEvent?.run {
            val x = motionEvent.x.toInt()
            clearDraw?.run {
                // The hit area is everything to the right of the icon's left edge, padding
                // included, e.g. width 500, paddingRight 20 and icon 48 give x > 432.
                return if (isVisible && x > width - paddingRight - intrinsicWidth) {
                    // The text is cleared only on ACTION_UP, but down and move events in the area
                    // are also consumed, so the outside listener never sees them.
                    if (action == MotionEvent.ACTION_UP) {
                        setError(null)
                        setText(null)
                    }
                    true
                } else {
                    // Outside the icon the stored listener decides, and with no listener the event
                    // is not consumed; if the drawable never loaded, the method returns false
                    // without calling that listener.
                    onCustomTouchListener?.onTouch(view, motionEvent) ?: false
                }
            }
        } ?: false
    }

    override fun setOnTouchListener(l: OnTouchListener?) {
        onCustomTouchListener = l
    }

    override fun onFocusChange(view: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // Regaining focus shows the icon only when there is text, and losing focus always
            // hides it.
            setClearIconVisible(text?.isNotEmpty())
        } else {
            setClearIconVisible(false)
        }
        // The outside listener runs after the icon state has been updated.
        onCustomFocusListener?.onFocusChange(view, hasFocus)
    }

    override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
        onCustomFocusListener = l
    }

    override fun afterTextChanged(text: Editable?) {
    }

    override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {
    }

}
