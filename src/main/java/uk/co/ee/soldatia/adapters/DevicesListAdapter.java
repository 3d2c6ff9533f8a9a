/*
 * Shows DeviceModel rows as a single-select list. Tapping a row's text stores that device's unique
 * id as the selection and redraws the rows. The selection is held by id in a static field, so
 * every instance shares it and it survives this adapter. Rows use ColorSelectorAdapter's selected
 * and unselected colours.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.DeviceModel;

public class DevicesListAdapter extends ColorSelectorAdapter {

    private static String mSelectedDeviceUniqueId;

    public DevicesListAdapter(Context context, List<? extends Object> items) {
        super(context, items);
    }

    /**
     * Returns the first device whose id matches the stored one. If nothing was tapped yet or the
     * device is no longer listed, it returns a new empty DeviceModel instead of null.
     */
    public DeviceModel getSelectedDevice() {

        DeviceModel selectedDevice = null;

        for (int location = 0; location < getCount(); location++) {

            DeviceModel currentDevice = (DeviceModel) mItems.get(location);
            String currentDeviceUniqueId = currentDevice.getDeviceUniqueId();

            if (isSelected(currentDeviceUniqueId)) {
                selectedDevice = currentDevice;
                break;
            }
        }

        if (selectedDevice == null) selectedDevice = new DeviceModel();

        return selectedDevice;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_quality_circles, parent, false);
        }

        DeviceModel device = (DeviceModel) mItems.get(position);

        TextView tvName = (TextView) convertView.findViewById(R.id.rq_tv);
        tvName.setOnClickListener(new OnTextViewClickListener(position));
        tvName.setTypeface(FontsManager.getMontserratRegular());
        tvName.setText(device.getName());
        // Text colour is the only visible difference, since the base class sets both fonts to the
        // same typeface.
        tvName.setTextColor(isSelected(device.getDeviceUniqueId()) ? mColorSelected : mColorUnselected);
        tvName.setTypeface(isSelected(device.getDeviceUniqueId()) ? mFontSelected : mFontDefault);
        tvName.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);


        return convertView;
    }

    private boolean isSelected(String uniqueId) {
        // A null id is never selected, even while the stored id is still null, so nothing shows as
        // selected before the first tap.
        return uniqueId != null && uniqueId.equals(mSelectedDeviceUniqueId);
    }

    private class OnTextViewClickListener implements View.OnClickListener {

        int position;

        OnTextViewClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {


            DeviceModel device = (DeviceModel) mItems.get(position);

            // Overwrites any earlier choice, so only one device is selected. Tapping the selected
            // device again leaves it selected rather than toggling it off.
            mSelectedDeviceUniqueId = device.getDeviceUniqueId();

            notifyDataSetChanged();
        }
    }
}
