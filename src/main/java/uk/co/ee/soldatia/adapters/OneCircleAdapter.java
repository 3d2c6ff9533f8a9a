/*
 * Binds circle members to list rows showing name, initials, a phone number for phone or server
 * contacts, and a picture fetched according to the member's type. In picker mode each row gets a
 * checkbox, whose choices are kept in a map keyed by contact identifier and pushed to a listener,
 * and the list can be narrowed by a name filter. Once the filter has published, getCount and
 * getView both read the filtered list instead of mItems. Every inflated swipe layout is
 * remembered, so that starting to open one row disables swiping on the rest until it closes.
 */
package uk.co.ee.soldatia.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.ParseUtils;
import uk.co.ee.soldatia.helpers.PicturesHelper;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleMemberPhone;
import uk.co.ee.soldatia.views.swipe_layout.SimpleSwipeListener;
import uk.co.ee.soldatia.views.swipe_layout.SwipeLayout;

public class OneCircleAdapter extends BaseContextAdapter implements Filterable {
	private Map<String, String> mLookupKeys = new HashMap<String, String>();
	private boolean mInPickerMode = false;
	/**
	 * Created only in picker mode and null otherwise, which is why getSelectedMembers can return
	 * null.
	 */
	private Map<String, CircleMember> mCheckedMembers;
	private OnSelectedMembersChangedListener mCallback;
	/**
	 * Stays null until the filter first publishes, so both positions and count come from mItems
	 * until then.
	 */
	private List<? extends Object> mFilteredItems;
	private Filter mFilter;
	/**
	 * Gets one entry each time a row is inflated, not when a row is recycled, so it holds every
	 * row view the list has created.
	 */
	private List<SwipeLayout> mSwipeLayouts = new ArrayList<SwipeLayout>();
	private OnMemberSwipeListener mSwipeCallback;
	/**
	 * Cleared by manageCheckBox while it restores a row's checked state, so the change listener
	 * can tell programmatic changes from user taps.
	 */
	private boolean isUser = true;

	@Override
	public int getCount() {
		// The count must follow the same list getView indexes into, or positions past the filtered
		// size would be requested.
		int result;
		if (mFilteredItems != null) {
			result = mFilteredItems.size();
		} else {
			result = mItems.size();
		}
		return result;
	}

	/**
	 * 
	 * @param context
	 *            The context
	 * @param items
	 *            The initial list of objects to display in the view.
	 * @param inPickerMode
	 *            Pass true to show checkboxes for selecting members and enable name filtering
	 */
	public OneCircleAdapter(Context context, List<? extends Object> items, boolean inPickerMode) {
		// The filter and selection map exist only in picker mode, so getFilter returns null
		// otherwise.
		super(context, items);
		mInPickerMode = inPickerMode;
		if (inPickerMode) {
			mCheckedMembers = new HashMap<String, CircleMember>();
			mFilter = new NamesFilter();
		}
	}

	public interface OnMemberSwipeListener {
		void onSwipeOpened(SwipeLayout swipe, CircleMember member);
	}

	/**
	 * An OnSelectedMembersChangedListener can listen to changes in the selected
	 * members.
	 */
	public interface OnSelectedMembersChangedListener {
		void onSelectedMembersChangedListener(
				Collection<CircleMember> selected_members);
	}

	/**
	 * Set a callback for selecting different members by the OneCircleAdapter;
	 * listen to the selected members collection.
	 * @param callback Callback to set
	 */
	public void setOnSelectedMembersChangeListener(
			OnSelectedMembersChangedListener callback) {
		mCallback = callback;
	}
	
	public void setOnMemberSwipeListener(OnMemberSwipeListener callback) {
		mSwipeCallback = callback;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {

			convertView = mInflater.inflate(R.layout.row_one_circle, parent,
					false);
			viewHolder = new ViewHolder();
			viewHolder.tvUsername = (TextView) convertView
					.findViewById(R.id.roc_tv_name);
			viewHolder.tvPhoneNumber = (TextView) convertView
					.findViewById(R.id.roc_tv_phonenum);
			viewHolder.ivUserpic = (ImageView) convertView
					.findViewById(R.id.roc_iv_userpic);
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.roc_chb_select);
			viewHolder.tvInitials = (TextView) convertView
					.findViewById(R.id.roc_tv_userinitials);
			viewHolder.swipeLayout = (SwipeLayout) convertView
					.findViewById(R.id.roc_holder);
			// Records the position at which the row was first inflated; recycling the view does
			// not update it, and the swipe code compares these values.
			viewHolder.tag = position;
			mSwipeLayouts.add(viewHolder.swipeLayout);
			setFonts(viewHolder.tvUsername, viewHolder.tvInitials, viewHolder.tvPhoneNumber);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		CircleMember member;
		if (mFilteredItems!=null) {
			member = (CircleMember) mFilteredItems.get(position);
		} else {
			member = (CircleMember) mItems.get(position);
		}

		TextView tvPhoneNumber = viewHolder.tvPhoneNumber;
		TextView tvUsername = viewHolder.tvUsername;
		TextView tvUserInitials = viewHolder.tvInitials;
		ImageView ivUserPic = viewHolder.ivUserpic;
		CheckBox chbSelected = viewHolder.checkBox;
		// Resets the picture so a recycled row does not keep the previous member's image while the
		// new one loads.
		ivUserPic.setImageResource(R.drawable.circle_white_solid);


		CircleMember.MemberTypes contactType = member.getContactType();
		if (contactType ==CircleMember.MemberTypes.PHONE || contactType == CircleMember.MemberTypes.SERVER) {
			tvPhoneNumber.setVisibility(View.VISIBLE);
			tvPhoneNumber.setText(member.getContactIdentifier());
		} else {
			tvPhoneNumber.setVisibility(View.GONE);
		}

		if (mInPickerMode) {
			manageCheckBox(member, chbSelected, position);

			// Tapping anywhere on the row toggles the checkbox, which in turn runs the checkbox
			// listener that updates the selection.
			convertView.setOnClickListener(new OnCellClickListener(chbSelected));

		} else {
			chbSelected.setVisibility(View.GONE);
		}

		tvUsername.setText(member.getContactFirstName() + " "
				+ member.getContactLastName());
		tvUserInitials.setText(ParseUtils.parseUserInitials(member.getContactFirstName(), member.getContactLastName()));
		// The picture stays hidden until a loader callback or the SERVER branch of setPhoto makes
		// it visible.
		ivUserPic.setVisibility(View.INVISIBLE);
		setPhoto(ivUserPic, tvUserInitials, member);

		enableSwipes(viewHolder.swipeLayout, member, position);
		return convertView;
	}

    /**
     * Fonts for the OneCircleAdapter.
     * @param tvUsername Text View with the username.
     * @param tvInitials Text View with the user initials.
     * @param tvPhoneNumber Text View with the user phone number. 
     */
	private void setFonts(TextView tvUsername, TextView tvInitials, TextView tvPhoneNumber) {
		tvPhoneNumber.setTypeface(FontsManager.getMontserratRegular());
		tvUsername.setTypeface(FontsManager.getMontserratBold());
		tvInitials.setTypeface(FontsManager.getLeagueGothicRegular());
	}

	/**
	 * FACEBOOK members load by identifier, PHONE members load only when they are CircleMemberPhone
	 * with a lookup key, and SERVER members show their image link or a cleared, hidden picture. A
	 * null or other type leaves the picture hidden.
	 */
	private void setPhoto(ImageView ivUserpic, TextView tvInitials,
			CircleMember member) {
		CircleMember.MemberTypes type = member.getContactType();
		if (type != null) {
			switch (type) {
			case FACEBOOK:
				Resources resources = mContext.getResources();
				float pixelSize = resources.getDimension(R.dimen.epg_notif_friends_photo_size);
				// Tags the view with the identifier being loaded into it.
				ivUserpic.setTag(member.getContactIdentifier());
				PicturesHelper.setFbUserPic(member.getContactIdentifier(), pixelSize, mContext, ivUserpic, new OnPhonebookPhotoLoaded(ivUserpic));
				break;
			case PHONE:
				if (member instanceof CircleMemberPhone) {
					CircleMemberPhone phoneMember = (CircleMemberPhone) member;
					String lookupKey = phoneMember.getLookupKey();
					PicturesHelper.setPhonebookContactThumbnail(mContext, lookupKey,
							ivUserpic, new OnPhonebookPhotoLoaded(ivUserpic));
				}
				break;
			case SERVER:
				final String image_link = member.getImageLink();
				if(image_link != null) {
					ivUserpic.setVisibility(View.VISIBLE);
					PicturesHelper.setPictureIfSoldatiaUser(image_link, mContext, ivUserpic, null);					
				} else {
					ivUserpic.setImageResource(0);
					ivUserpic.setVisibility(View.INVISIBLE);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Listeners are removed first because a recycled layout would otherwise still report swipes
	 * for the member it showed before.
	 */
	private void enableSwipes(SwipeLayout swipeLayout, CircleMember member, int position) {
		if (mSwipeCallback != null) {
			swipeLayout.removeAllSwipeListeners();
			swipeLayout.setSwipeEnabled(true);
			swipeLayout.addSwipeListener(new OnMemberSwipeListenerInternal(member, position));
		} else {
			swipeLayout.setSwipeEnabled(false);
		}
	}

	private void manageCheckBox(final CircleMember member, CheckBox chbSelected, final int position) {
		// Suppress the listener while restoring the checked state of a recycled row
		isUser = false;
		// Selection is by identifier, so two members sharing an identifier check and uncheck
		// together.
		final String identifier = member.getContactIdentifier();
		if (mCheckedMembers.get(identifier) != null) {
			chbSelected.setChecked(true);
		} else {
			chbSelected.setChecked(false);
		}
		isUser = true;

		// The listener is replaced on every bind so that it captures the member now shown in this
		// row.
		chbSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isUser) {
					String identifier = member.getContactIdentifier();
					if (isChecked) {
						mCheckedMembers.put(identifier, member);
					} else {
						mCheckedMembers.remove(identifier);
					}
					if (mCallback != null) {
						// The listener receives the map's live values view, not a snapshot.
						mCallback.onSelectedMembersChangedListener(mCheckedMembers.values());
					}
				}
			}
		});
	}

	/**
	 * Returns a collection of the selected members.
	 */
	public Collection<CircleMember> getSelectedMembers() {
		return (mCheckedMembers==null)?null:mCheckedMembers.values();
	}

	/**
	 * Shows the picture only when loading succeeds and hides it on failure, leaving the initials
	 * view beneath it.
	 */
	private class OnPhonebookPhotoLoaded implements Callback {
		private ImageView iv;

		public OnPhonebookPhotoLoaded(ImageView iv) {
			super();
			this.iv = iv;
		}

		@Override
		public void onError() {
			iv.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onSuccess() {
			iv.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Looks up a contacts lookup key for a phone number off the main thread, then loads the
	 * picture only if the image view is still tagged with that number, so a row rebound to another
	 * member in the meantime is left alone.
	 */
	private class LoadLookupIdByPhone extends AsyncTask<Void, Void, String> {
		String phoneNumber;
		ImageView ivUserPic;
		String image_link;

		LoadLookupIdByPhone(String phoneNumber, String image_link, ImageView userpic) {
			this.phoneNumber = phoneNumber;
			this.ivUserPic = userpic;
			this.image_link = image_link;
			ivUserPic.setTag(phoneNumber);
		}

		@Override
		protected String doInBackground(Void... params) {
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI , Uri.encode(phoneNumber));
			String[] lookupKey = {ContactsContract.PhoneLookup.LOOKUP_KEY};
			Cursor cursor = mContext.getContentResolver().query(uri, lookupKey, null, null, null);
			String lookupKeyString = null;
			// No matching contact leaves the key null, and onPostExecute then loads nothing.
			if (cursor.moveToFirst()) {
				lookupKeyString = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
			}
			cursor.close();
			return lookupKeyString;
		}

		@Override
		public void onPostExecute(String lookupKeyString) {
			if (lookupKeyString != null) {
			    if (ivUserPic.getTag() != null && ivUserPic.getTag().equals(phoneNumber)) {
					PicturesHelper.setPictureIfSoldatiaUser(image_link, mContext, ivUserPic, new OnPhonebookPhotoLoaded(ivUserPic));
				}
			}
		}
	}

	/**
	 * Toggling the checkbox directly fires its change listener, so row taps and checkbox taps
	 * update the selection the same way.
	 */
	private class OnCellClickListener implements View.OnClickListener {

		CheckBox checkBox;

		OnCellClickListener(CheckBox checkBox) {
			this.checkBox = checkBox;
		}

		@Override
		public void onClick(View v) {
			boolean checked = checkBox.isChecked();
			checkBox.setChecked(!checked);
		}

	}

	private class ViewHolder {
		TextView tvUsername;
		TextView tvInitials;
		TextView tvPhoneNumber;
		ImageView ivUserpic;
		CheckBox checkBox;
		SwipeLayout swipeLayout;
		int tag;
	}
	
	/**
	 * Matches the lower-cased constraint as a substring of "first last". For example, first name
	 * "Ann" with a null last name gives "ann", which the constraint "AN" matches; a null first
	 * name with last name "Lee" gives " lee".
	 */
	private class NamesFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults result = new FilterResults();
			List<CircleMember> filteredMembers = new ArrayList<CircleMember>();
			String constrString = constraint.toString().toLowerCase(Locale.getDefault());
			String toCompare;

			for (Object object : mItems) {
				CircleMember member = (CircleMember) object;
				toCompare = "";
				String firstName = member.getContactFirstName();
				String lastName = member.getContactLastName();
				if(firstName != null) toCompare += firstName;
				if(lastName != null) toCompare += (" " + lastName);
				toCompare = toCompare.toLowerCase(Locale.getDefault());
				if(toCompare.contains(constrString)) {
					filteredMembers.add(member);
				}
			}
			result.count = filteredMembers.size();
			result.values = filteredMembers;
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Any published result replaces the current list, after which getCount and getView
			// read it.
			mFilteredItems = (List<CircleMember>) results.values;
			notifyDataSetChanged();
		}

	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	/**
	 * Binds one member to a swipe layout, reporting opens to the outer callback and coordinating
	 * the other rows.
	 */
	private class OnMemberSwipeListenerInternal extends SimpleSwipeListener {

		private CircleMember mMember;
		private int mPosition;

		OnMemberSwipeListenerInternal(CircleMember member, int position) {
			mMember = member;
			mPosition = position;
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (mSwipeCallback != null) {
				mSwipeCallback.onSwipeOpened(layout, mMember);
			}
		}

		@Override
		public void onClose(SwipeLayout layout) {
			// Passing -1 matches no row, since row tags are non-negative positions, so closing
			// re-enables swiping on every row.
			switchSwipeLayouts(true, -1);
		}

		@Override
		public void onStartOpen(SwipeLayout layout) {
			// Reads the ViewHolder stored as the layout's tag and disables swiping on every other
			// row, so only one row can be open at a time.
			ViewHolder viewHolder = (ViewHolder)layout.getTag();
			int currentTag = viewHolder.tag; 
			switchSwipeLayouts(false, currentTag);
		}
		
	}
	
	/**
	 * Changes every remembered layout except the one whose tag equals currentTag.
	 */
	private void switchSwipeLayouts(boolean enabled, int currentTag) {
		for (SwipeLayout layout : mSwipeLayouts) {
			ViewHolder viewHolder = (ViewHolder)layout.getTag();
			int tag = viewHolder.tag;
			if (tag != currentTag) {
				layout.setSwipeEnabled(enabled);
			}
		}
	}
	

}
