/*
 * Renders notifications as rows showing a message prefixed by the owner's name in bold, or
 * "Somebody" when there is no owner. Each row also shows a date, a read or unread status image,
 * and either the owner's picture or a default view, depending on the notification type. Read flags
 * live on the NotificationModel items; setAllRead and setNotificationRead change those flags and
 * refresh the list. mCheckedStates snapshots each position's read flag in the constructor and
 * again in revertCheckedStates. getView reads the flag from the model.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.CustomTypefaceSpan;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.NotificationModel;

public class NotificationsAdapter extends BaseContextAdapter {

    /**
     * Family name passed to CustomTypefaceSpan together with the Montserrat typeface.
     */
    private static final String FONT_SENS_SERIF = "sens-serif";
    /**
     * Cleared by revertCheckedStates along with re-taking the snapshot.
     */
    private List<Integer> mRecentlyChangedStatusPositions = new ArrayList<>();
    /**
     * Maps each list position to the read flag it had when the snapshot was taken.
     */
    private HashMap<Integer, Boolean> mCheckedStates = new HashMap<Integer, Boolean>();        

    public NotificationsAdapter(Context context, List<NotificationModel> notifications) {
        super(context, notifications);
        initCheckStates();
    }

    /**
     * Keys are positions 0 to size-1. put overwrites any earlier value stored under the same key.
     */
    private void initCheckStates() {
        for(int i = 0; i < mItems.size(); i ++) {
            NotificationModel item = (NotificationModel) mItems.get(i);
            mCheckedStates.put(i, item.isRead());
        }
    }

    /**
     * Marks every item read, then refreshes the list once.
     */
    public void setAllRead() {
        for(int i = 0; i < mItems.size(); i ++) {
            NotificationModel item = (NotificationModel) mItems.get(i);
            item.setRead(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Re-takes the snapshot from the models' current read flags rather than changing the models,
     * then clears the recent-positions list and refreshes.
     */
    public void revertCheckedStates() {
        initCheckStates();
        mRecentlyChangedStatusPositions.clear();
        notifyDataSetChanged();
    }

    public void addNotifications(List<NotificationModel> moreNotifications) {
    }

    /**
     * Returns the ids in list order, or an empty list when there are no items.
     */
    public List<Integer> extractNotificationsIds() {
        List<Integer> result = new ArrayList<Integer>();
        for(int i = 0; i < mItems.size(); i ++) {
            NotificationModel item = (NotificationModel) mItems.get(i);
            result.add(Integer.valueOf(item.getId()));
        }
        return result;
    }

    /**
     * position must be a valid index into mItems. The change is made on the model and the whole
     * list is refreshed.
     */
    public void setNotificationRead(int position, boolean read) {
        NotificationModel notification = (NotificationModel) mItems.get(position);
        notification.setRead(read);
        notifyDataSetChanged();
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.row_notifications, parent, false);
        
        NotificationModel item = (NotificationModel) mItems.get(position);
        CircleMember owner = item.getOwner();
        // Fallback used when the owner is null, which also leaves imageLink null. The trailing
        // space keeps the name apart from the message.
        String userName = "Somebody ";
        String imageLink = null;
        if(owner != null) {
            userName = owner.getContactFirstName() + " " + owner.getContactLastName() + " ";
            imageLink = owner.getImageLink();
        }
        String message = item.getMessage();
        boolean read = item.isRead();
        
        TextView tvMessage = (TextView) convertView.findViewById(R.id.rn_tv_message);
        TextView tvDate =  (TextView)convertView.findViewById(R.id.rn_tv_date);
        
        // The bold span covers the name and its trailing space, and the regular span covers the
        // message. For example, a name "Ann Lee " of 8 characters gives bold 0–8, and a
        // 5-character message gives regular 8–13.
        SpannableString spannable = new SpannableString(userName + message);
        spannable.setSpan(new CustomTypefaceSpan(FONT_SENS_SERIF, FontsManager.getMontserratBold()), 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int startMessage = userName.length();
        int endMessage = startMessage + message.length();
        spannable.setSpan(new CustomTypefaceSpan(FONT_SENS_SERIF, FontsManager.getMontserratRegular()), startMessage, endMessage, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMessage.setText(spannable);

        tvDate.setTypeface(FontsManager.getMontserratRegular());
        putDate(item.getDateTime(), tvDate);
        
        ImageView ivStatus = (ImageView) convertView.findViewById(R.id.rn_chb_statusbtn);
        ivStatus.setTag(item);
        // The image reflects the model's read flag. The tag holds the item, so a click handler
        // that reads the tag gets this notification.
        ivStatus.setImageResource(read ? R.drawable.btn_btn_read_notification_pressed : R.drawable.btn_btn_read_notification_normal);
        
        ImageView avatarIv = (ImageView) convertView.findViewById(R.id.rn_tv_userpic);
        int notificationType = item.getNotificationType();
        // only notification types 1 and 6 show the owner's picture
        if(notificationType == 1 || notificationType == 6) {
            convertView.findViewById(R.id.rn_v_userpic_default).setVisibility(View.GONE);
            avatarIv.setVisibility(View.VISIBLE);
            PicturesHelper.setEpgPic(imageLink, mContext, avatarIv);
        } else { 
            convertView.findViewById(R.id.rn_v_userpic_default).setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the avatar's space in the row layout.
            avatarIv.setVisibility(View.INVISIBLE);
        }
        
        return convertView;
    }

    /**
     * Builds a new formatter on every call. The pattern prints a short month name in the default
     * locale, a two-digit day, and the time on a 24-hour clock.
     */
    private void putDate(DateTime dateTime, TextView tvDate) {
        DateTimeFormatter fmt = DateTimeFormat.forPattern("MMM dd - HH:mm");
        tvDate.setText(fmt.print(dateTime));
    }
}
