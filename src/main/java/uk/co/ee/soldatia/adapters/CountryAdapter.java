/*
 * Renders CountryModel rows, each with a letter header that appears when the row's first character
 * differs from the previous row's. The rows therefore read as sections only if mItems is ordered
 * by name. Names are grey unless Utils.isCountryAllowed accepts them, and the row at
 * mSelectedPosition gets a green background.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.Utils;
import uk.co.ee.soldatia.models.CountryModel;

public class CountryAdapter extends BaseContextAdapter {

    /**
     * -1 matches no row. The constructor overwrites it, and no setter is shown, so the highlight
     * is fixed for the adapter's life.
     */
    private int mSelectedPosition = -1;

    public CountryAdapter(Context ctx, List<?> countries, int selectedPosition) {
        super(ctx, countries);
        mSelectedPosition = selectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_country_list_simple, parent, false);

            ViewHolder vh = new ViewHolder();
            vh.tvCategory = (TextView) convertView.findViewById(R.id.rch_section_name);
            vh.tvName = (TextView) convertView.findViewById(R.id.rcl_tv_name);


            // Set once per inflated view, since recycled views keep their typeface.
            vh.tvCategory.setTypeface(FontsManager.getMontserratRegular());
            vh.tvName.setTypeface(FontsManager.getMontserratRegular());

            convertView.setTag(vh);
        }

        // Every view gets its tag when inflated, so recycled views always carry a holder.
        final ViewHolder vh = (ViewHolder) convertView.getTag();

        final TextView tvName = vh.tvName;
        final TextView tvCategory = vh.tvCategory;

        final CountryModel country = (CountryModel) mItems.get(position);
        // Colour is set on each bind in both cases so a recycled row never keeps another country's
        // colour.
        if (Utils.isCountryAllowed(country.getName())) {
            tvName.setTextColor(Color.BLACK);
        } else {
            tvName.setTextColor(Color.GRAY);
        }

        tvName.setText(country.getName());

        // Row 0 never shows a header. For example, "Chad" then "Chile" share 'C', so the header is
        // hidden, while "Canada" then "Denmark" shows "D". An empty name would throw
        // StringIndexOutOfBoundsException at charAt(0).
        if (position > 0) {
            final CountryModel previousCountry = (CountryModel) mItems.get(
                    position - 1);

            final char previousCategory = previousCountry.getName().charAt(0);
            final char currentCategory = country.getName().charAt(0);

            if (previousCategory != currentCategory) {
                tvCategory.setVisibility(View.VISIBLE);
                // Upper-cased with the default locale, so a lower-case initial still gives a
                // capital header.
                tvCategory.setText(String.valueOf(currentCategory).toUpperCase(Locale.getDefault()));
            } else {
                tvCategory.setVisibility(View.GONE);
            }
        } else {
            tvCategory.setVisibility(View.GONE);
        }

        final Resources res = mContext.getResources();

        if (position == mSelectedPosition) {
            tvName.setBackgroundColor(res.getColor(R.color.ll_green));
        } else {
            // Clears the highlight a recycled view may carry from the selected row.
            tvName.setBackgroundColor(res.getColor(android.R.color.transparent));
        }


        return convertView;
    }

    private class ViewHolder {
        TextView tvName;
        TextView tvCategory;
    }


}
