/*
 * Loads images asynchronously into ImageViews with Picasso: Facebook profile pictures at a
 * requested pixel size, phone-book contact photos, guide images and event previews. The dp
 * overload converts to pixels with DimensionsHandler and then hands off to the pixel overload. The
 * variants that take a Callback report load success or failure through it.
 */
package uk.co.ee.soldatia.helpers;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.network_utils.RequestManager;
import uk.co.ee.soldatia.models.EventModel;

public class PicturesHelper {

    public static void setFbUserPic(String id, int sizeDp, Context context, ImageView iv, Callback callback) {
        float side = DimensionsHandler.convertDipToPixels(context, sizeDp);
        setFbUserPic(id, side, context, iv, callback);
    }

    /**
     * Loads the photo through the contacts lookup URI built from lookupKey, with no placeholder
     * while loading.
     */
    public static void setPhonebookContactThumbnail(Context context, String lookupKey, ImageView ivUserpic, Callback callback) {
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(context)
                .load(uri)
                .into(ivUserpic, callback);
    }

    /**
     * The pixel size is truncated to int and used for both width and height of a square picture,
     * so 96.7 px requests width=96 and height=96.
     */
    public static void setFbUserPic(String id, float sizePx, Context context, ImageView iv, Callback callback) {
        String sizeString = "/picture?type=square&width="+(int)sizePx+"&height="+(int)sizePx;
        Picasso.with(context).load("https://graph.facebook.com/" + id + sizeString)
                .placeholder(R.drawable.circle_white_solid)
                .into(iv, callback);
    }

    /**
     * fit and centerCrop scale the image to fill the view's measured size, cropping any overflow.
     */
    public static void setEpgPic(String imageLink, Context context, ImageView iv) {
        Picasso.with(context)
                .load(imageLink)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.circle_white_solid)
                .into(iv);
    }

    public static void setPictureIfSoldatiaUser(String image_url, Context context, ImageView iv, Callback callback) {
        Picasso.with(context)
                .load(image_url)
                .placeholder(R.drawable.circle_white_solid)
                .into(iv, callback);
    }

    /**
     * When the event has no preview link, falls back to the server file path built from
     * RequestManager.BASE_URL and the event identifier. Otherwise it loads the preview link as
     * given.
     */
    public static void setPictureForEvent(ImageView iv, EventModel event) {
        Uri uri;
        if (event.getPreviewLink() == null) {
            uri = Uri.parse(RequestManager.BASE_URL + "/en/file/" + event.getIdentifier() + "/jpeg");
        } else {
            uri = Uri.parse(event.getPreviewLink());
        }
        Logger.d("myLogs", uri.toString());
        Picasso.with(iv.getContext())
                .load(uri)
                .placeholder(R.drawable.preview_paceholder)
                .into(iv);
    }

}
