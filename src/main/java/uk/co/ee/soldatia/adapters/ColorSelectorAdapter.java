/*
 * Supplies subclasses with text colours and typefaces for selected and unselected rows, loaded
 * from resources in the constructor: white for unselected and ll_red for selected. Both typefaces
 * are the same Montserrat regular, so selection shows only through colour.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.graphics.Typeface;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;

public abstract class ColorSelectorAdapter extends BaseContextAdapter {
    protected int mColorUnselected;
    protected int mColorSelected;
    protected Typeface mFontSelected;
    protected Typeface mFontDefault;


    public ColorSelectorAdapter(Context context, List<? extends Object> items) {
        super(context, items);
        initColorsAndFonts();
    }

    private void initColorsAndFonts() {
        mColorUnselected = mContext.getResources().getColor(R.color.white);
        mColorSelected = mContext.getResources().getColor(R.color.ll_red);
        mFontSelected = FontsManager.getMontserratRegular();
        mFontDefault = FontsManager.getMontserratRegular();

    }

    /**
     * Switches unselected text to black. It only sets fields and does not refresh, so rows already
     * drawn keep their old colours until they are bound again.
     */
    public void initColorsAndFontsForDialog() {
        mColorUnselected = mContext.getResources().getColor(R.color.black);
        mColorSelected = mContext.getResources().getColor(R.color.ll_red);
        mFontSelected = FontsManager.getMontserratRegular();
        mFontDefault = FontsManager.getMontserratRegular();

    }
}
