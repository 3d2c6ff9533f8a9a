package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.DeviceModel;

/**
 * One row per camera: its name and a delete control. The control's layout onClick is
 * onDeleteDeviceClick of the hosting activity, and its tag is the row's DeviceModel.
 */
public class MyCamerasAdapter extends BaseContextAdapter {

    public MyCamerasAdapter(Context context, List<DeviceModel> devices) {
        super(context, devices);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_my_camera, parent, false);
        }
        DeviceModel device = (DeviceModel) mItems.get(position);
        TextView tvName = (TextView) convertView.findViewById(R.id.rmc_tv_name);
        FontsManager.setFont(tvName, FontsManager.getMontserratRegular());
        tvName.setText(device.getName());
        convertView.findViewById(R.id.rmc_btn_delete).setTag(device);
        return convertView;
    }
}
