/*
 * Shows new-stream events as popup rows, each with the event's picture and a sentence built from
 * string resources around the owner's full name. The sentence is a SpannableString made of four
 * pieces, and each piece gets its own CustomTypefaceSpan with Montserrat Regular. Each span's
 * offsets are running sums of the lengths of the pieces before it.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.CustomTypefaceSpan;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.EventModel;

public class NewStreamsListAdapter extends BaseContextAdapter {

    public NewStreamsListAdapter(Context context, List<? extends Object> streamsList) {
        super(context, streamsList);
    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null)
            convertView = mInflater.inflate(R.layout.row_popup_new_stream, parent, false);
        // Every item is cast to EventModel, although the constructor accepts a list of any type.
        EventModel event = (EventModel) mItems.get(position);
        
        PicturesHelper.setPictureForEvent((ImageView) convertView.findViewById(R.id.rpns_iv_video_image), event);
        setMessageText((TextView) convertView.findViewById(R.id.rpns_tv_message), event);
        
        return convertView;
    }

    /**
     * The first three pieces carry a trailing space so the words stay apart, and the span lengths
     * include that space. For example, a 12-character first piece and an 8-character name give
     * spans 0–12 and 12–20, and the next piece starts at 20.
     */
    private void setMessageText(TextView tvMessage, EventModel event) {
        String yourFriend = mContext.getResources().getString(R.string.your_friend) + " ";
        CircleMember eventOwner = event.getOwner();
        String friendName = eventOwner.getContactFirstName() + " " + eventOwner.getContactLastName() + " ";
        String isBroadcasting = mContext.getResources().getString(R.string.is_broadcasting) + " ";
        String newStream = mContext.getResources().getString(R.string.new_stream);
        SpannableString spannable = new SpannableString(yourFriend + friendName + isBroadcasting + newStream);
        
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", FontsManager.getMontserratRegular()), 0, yourFriend.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int start = yourFriend.length();
        int end = start + friendName.length();
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", FontsManager.getMontserratRegular()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end = start + isBroadcasting.length();
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", FontsManager.getMontserratRegular()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = end;
        end = start + newStream.length();
        spannable.setSpan(new CustomTypefaceSpan("sans-serif", FontsManager.getMontserratRegular()), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvMessage.setText(spannable);
    }

}
