package vmh.helpers;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws and measures its text with a given Typeface, such as one loaded from
 * the app's fonts, instead of a family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {
    private final Typeface type;

    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        this.type = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(type);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(type);
    }
}
