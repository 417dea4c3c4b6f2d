/*
 * A compound button view that inflates its own layout into itself and reads the ErButton styled
 * attributes once, during construction. It then applies title, subtitle, text color, text sizes,
 * background and left icon to the child views. Each setter stores the value in a field and updates
 * the matching child view. Each getter returns the field, not the view's current state.
 */
package calvidex.it.ersalute.utils

import calvidex.it.ersalute.R
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import kotlinx.android.synthetic.main.button_layout.view.*

class ErButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    ConstraintLayout(context, attrs, defStyleAttr) {

    private var buttonTextColor = ContextCompat.getColor(context, R.color.selector_button_text_color)
    // Title and subtitle sizes are held in sp, the unit TextView.textSize takes.
    private var buttonTitleDimension = 16f
    private var buttonSubtitleDimension = 11f
    private var buttonTitle: String? = null
    private var buttonSubtitle: String? = null
    private var leftIcon: Drawable? = null


    init {
        // This must run before any child view is accessed below, because the synthetic title,
        // subtitle and icon properties look up views inside this layout.
        inflate(context, R.layout.button_layout, this)

        context.obtainStyledAttributes(attrs, R.styleable.ErButton, defStyleAttr, 0).apply {
            buttonTitle = getString(R.styleable.ErButton_button_title)
            buttonSubtitle = getString(R.styleable.ErButton_button_subtitle)
            buttonTextColor = getColor(R.styleable.ErButton_button_text_color, buttonTextColor)
            // Sizes are kept in sp: getDimension gives pixels, so they are divided back.
            buttonTitleDimension =
                getDimension(R.styleable.ErButton_button_title_text_size, buttonTitleDimension * resources.displayMetrics.scaledDensity) / resources.displayMetrics.scaledDensity
            // The default is passed in pixels so that an unset attribute survives the division.
            // With scaledDensity 2, the default of 11 becomes 22 px and comes back as 11. An
            // attribute of 14sp gives 28 px and also comes back as 14.
            buttonSubtitleDimension =
                getDimension(R.styleable.ErButton_button_subtitle_text_size, buttonSubtitleDimension * resources.displayMetrics.scaledDensity) / resources.displayMetrics.scaledDensity

            val backgroundDrawable =
                if (hasValue(R.styleable.ErButton_button_background)) getDrawable(R.styleable.ErButton_button_background)
                else ContextCompat.getDrawable(context, R.drawable.selector_button_background_color)
            background = backgroundDrawable

            button_title.text = buttonTitle
            button_title.textSize = buttonTitleDimension
            button_title.setTextColor(buttonTextColor)

            // A null or empty subtitle hides the subtitle view. Later setSubtitle calls change
            // only its text, not this visibility.
            if (buttonSubtitle.isNullOrEmpty()) button_subtitle.visibility = View.GONE
            else {
                button_subtitle.text = buttonSubtitle
                button_subtitle.textSize = buttonSubtitleDimension
                button_subtitle.setTextColor(buttonTextColor)
                button_subtitle.visibility = View.VISIBLE
            }

            if (hasValue(R.styleable.ErButton_button_left_icon)) {

                leftIcon = getDrawable(R.styleable.ErButton_button_left_icon)
                leftIcon?.callback = this@ErButton

                button_left_icon.setImageDrawable(leftIcon)
                button_left_icon.visibility = View.VISIBLE

                // This defaults to true, so the icon keeps the layout's background unless the
                // attribute is explicitly false.
                if (!getBoolean(R.styleable.ErButton_button_left_icon_with_filled_background, true)) {
                    button_left_icon.background = null
                }
            }
            else {
                button_left_icon.visibility = View.GONE
            }

            // Releases the TypedArray, so it must come after the last attribute read in this
            // block.
            recycle()
        }
    }

    fun setTitle(title: String?) {
        buttonTitle = title
        button_title.text = title
    }

    fun getTitle() = buttonTitle

    fun setSubtitle(subtitle: String?) {
        buttonSubtitle = subtitle
        button_subtitle.text = subtitle
    }

    fun getSubtitle() = buttonSubtitle

    // Only the title's color changes here; the subtitle keeps the color applied in init.
    fun setTextColor(color: Int) {
        buttonTextColor = color
        button_title.setTextColor(color)
    }

    fun getTextColor() = buttonTextColor

    fun setTitleDimension(textSize: Float) {
        buttonTitleDimension = textSize
        button_title.textSize = textSize
    }

    fun getTitleDimension() = buttonTitleDimension

    fun setSubtitleDimension(textSize: Float) {
        buttonSubtitleDimension = textSize
        button_subtitle.textSize = textSize
    }

    fun getSubtitleDimension() = buttonSubtitleDimension

    fun setLeftIcon(drawable: Drawable?) {
        leftIcon = drawable
        button_left_icon.setImageDrawable(drawable)
        button_left_icon.visibility = if (drawable != null) View.VISIBLE else View.GONE
    }

    fun getLeftIcon() = leftIcon
}
