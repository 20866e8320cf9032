/*
 * Binds each rate tag to a single TextView that shows its description with its icon drawn to the
 * left. Long descriptions are narrowed so they fit.
 */
package com.renrolia.mobile.help;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dalredex.lib.list.AbstractEfficientAdapter;
import com.dalredex.lib.model.RateTag;
import com.renrolia.mobile.R;

import java.util.List;

public class IconGuideAdapter extends AbstractEfficientAdapter<RateTag> {
    /**
     * Descriptions up to this many characters keep normal width; longer ones are scaled down.
     */
    private static final int NUM_VISIBLE_CHARS = 15;

    public IconGuideAdapter(Context context, List<RateTag> items) {
        super(context, R.layout.help_icons_item);
        setItems(items);
    }

    @Override
    public void prepareView(View convertView) {
        
    }

    @Override
    public void bindData(View view, RateTag rateTag) {
        TextView textView = (TextView) view;
        String text = rateTag.getDescription();
        textView.setText(text);
        textView.setCompoundDrawablesWithIntrinsicBounds(rateTag.getImageResourceId(), 0, 0, 0);
        int textLength = text.length();
        // Squeeze long descriptions horizontally so they fit.
        if (textLength > NUM_VISIBLE_CHARS) {
            // For example, a 20-character description gets a scale of 15/20 = 0.75. The else
            // branch explicitly restores a scale of 1 in case an earlier bind squeezed the view.
            textView.setTextScaleX((float) NUM_VISIBLE_CHARS / textLength);
        } else {
            textView.setTextScaleX(1);
        }
    }
}
