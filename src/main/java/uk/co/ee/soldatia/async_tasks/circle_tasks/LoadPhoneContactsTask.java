/*
 * Reads phone-number rows from the device's contacts provider, not from the server. It returns
 * them as a sorted list of CircleMemberPhone inside a ResultSuccess. The query runs in
 * doInBackground through the content resolver of the Context held by the task. Reading this
 * provider requires the contacts read permission.
 */
package uk.co.ee.soldatia.async_tasks.circle_tasks;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.models.CircleMember.MemberTypes;
import uk.co.ee.soldatia.models.CircleMemberPhone;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;

public class LoadPhoneContactsTask extends BaseTask {

	private Context context;

	public LoadPhoneContactsTask(TaskCallbacks callbacks, Context context) {
		super(callbacks);
		this.context = context;
	}

	@Override
	protected Object doInBackground(String... params) {
		List<CircleMemberPhone> contacts = getAllPhoneContacts();
		// The result is always a success; an empty contacts table gives an empty list.
		ResultSuccess resultSuccess = new ResultSuccess();
		resultSuccess.setContent(contacts);
		return resultSuccess;
	}

	private ArrayList<CircleMemberPhone> getAllPhoneContacts() {
		ArrayList<CircleMemberPhone> arrContacts = new ArrayList<CircleMemberPhone>();

		Uri uri = CommonDataKinds.Phone.CONTENT_URI;
		// The provider returns one row per phone number, so a contact with two numbers yields two
		// entries. Rows are ordered by display name.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { Phone.NUMBER, Phone.DISPLAY_NAME, Phone._ID,
						Phone.LOOKUP_KEY }, null, null, Phone.DISPLAY_NAME
						+ " ASC");
		// On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
		// runs.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			// All four columns were requested in the projection above, so each getColumnIndex
			// lookup finds its column.
			String contactNumber = cursor.getString(cursor
					.getColumnIndex(Phone.NUMBER));
			String contactName = cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME));
			int phoneContactId = cursor.getInt(cursor
					.getColumnIndex(Phone._ID));
			String lookupKey = cursor.getString(cursor
					.getColumnIndex(Phone.LOOKUP_KEY));
			CircleMemberPhone phoneContactInfo = new CircleMemberPhone(contactNumber,
					contactName, lookupKey, phoneContactId);
			// Every entry is tagged as a PHONE member.
			phoneContactInfo.setContactType(MemberTypes.PHONE);
			if (phoneContactInfo != null) {
				arrContacts.add(phoneContactInfo);
			}
			cursor.moveToNext();
		}

		cursor.close();
		// Sorting again with CircleMemberPhone's own ordering replaces the query's name order.
		Collections.sort(arrContacts);

		return arrContacts;
	}

	@Override
	public BaseTask clone() {
		// The copy holds the same Context.
		return new LoadPhoneContactsTask(mCallbacks, context);
	}

}
