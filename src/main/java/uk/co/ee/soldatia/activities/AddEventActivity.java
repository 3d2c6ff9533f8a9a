/*
 * Builds and submits a calendar event: the user picks a day in a paged calendar, a time, a name
 * and circles as the audience, and Done sends either a create or an edit request. Edit mode comes
 * from the intent extra. Once the user is restored, the event is fetched and its name, day and
 * time fill the form. Every request runs through the shared mTask field, and onPostExecute reads
 * mTask's class to know which result arrived. An edit runs as a chain: EditEventTask, then
 * RemoveCirclesFromEventTask with the old circle ids, then AddCirclesToEventTask with the current
 * selection, after which the screen closes.
 */
package uk.co.ee.soldatia.activities;

import android.app.TimePickerDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.CalendarPagerAdapter;
import uk.co.ee.soldatia.adapters.CirclesListAdapter;
import uk.co.ee.soldatia.adapters.DevicesListAdapter;
import uk.co.ee.soldatia.adapters.MonthGridAdapter;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchMyCirclesTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.AddCirclesToEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.AddEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.EditEventTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.FetchEventInfoTask;
import uk.co.ee.soldatia.async_tasks.event_tasks.RemoveCirclesFromEventTask;
import uk.co.ee.soldatia.helpers.DateUtilities;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.EventModel;
import uk.co.ee.soldatia.models.calendar.Day;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_params.EventParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.NonScrollListView;

/**
 * Screen for creating an event, or editing one when the intent carries an EXTRA_IDENTIFIER extra.
 */
public class AddEventActivity extends BaseSoldatiaActivity implements TimePickerDialog.OnTimeSetListener,
		MonthGridAdapter.OnSelectedDayChangeListener {

	/**
	 * A non-null value under this key switches the screen to edit mode and names the event to
	 * fetch.
	 */
	public static final String EXTRA_IDENTIFIER = "event_identifier";

	/**
	 * Arrow icons drawn at the right of the audience and devices headers, swapped by
	 * setAudienceOpened and setDevicesOpened.
	 */
	private Drawable mSelectorAudienceOpened;
	private Drawable mSelectorAudienceClosed;
	private Drawable mSelectorDevicesOpened;
	private Drawable mSelectorDevicesClosed;

	private ViewPager mVpCalendar;
	private TextView mTvDevices;
	private TextView mTvAudience;
	private TextView mTvDone;
	private TextView mTvTime;
	private EditText mEtEventName;

	private CirclesListAdapter mCirclesAdapter;
	private DevicesListAdapter mDevicesAdapter;

	private NonScrollListView mListViewCircles;
	private NonScrollListView mListViewDevices;

	private CalendarPagerAdapter mPagerAdapter;

	private String mEventIdentifier;

	/**
	 * Starts ten minutes after the screen is created. The time picker or the fetched event may
	 * replace the hour and minute, and Done overwrites the date part from the selected day.
	 */
	private MutableDateTime mTime = new MutableDateTime(new DateTime().plusMinutes(10));
	/**
	 * Set only by restoreEditMode during onCreate.
	 */
	private boolean mInEditMode = false;
	/**
	 * Stays null until FetchEventInfoTask returns. Until then, onAudienceClick ignores clicks in
	 * edit mode, which keeps prepareCirclesList from reading circle ids off a null event.
	 */
	private EventModel mEventToEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_event);

		// Views must be found before the fonts, calendar and time label use them. mPagerAdapter
		// must exist before edit data sets the selected day.
		findViews();
		setFonts();

		prepareCalendar();
		prepareTimeView();
		prepareDrawables();

		// Only sets the flag and the title here; the event itself is fetched later, in
		// onUserRestored.
		restoreEditMode();

	}

	private void restoreEditMode() {
		mEventIdentifier = getIntent().getStringExtra(EXTRA_IDENTIFIER);
		if (mEventIdentifier != null) {
			mInEditMode = true;
			String editTitle = getResources().getString(R.string.edit_event);
			((TextView) findViewById(R.id.aae_tv_title)).setText(editTitle);
		}
	}

	private void fetchEventInfo() {
		// The result comes back in onPostExecute, which stores it in mEventToEdit and fills the
		// form.
		mTask = new FetchEventInfoTask(this, mEventIdentifier);
		mTask.execute();
	}

	private void prepareDrawables() {
		mSelectorAudienceClosed = getResources().getDrawable(R.drawable.arrow_down_selector_grey);
		mSelectorAudienceOpened = getResources().getDrawable(R.drawable.arrow_up_selector_grey);
		mSelectorDevicesClosed = getResources().getDrawable(R.drawable.arrow_down_selector_grey);
		mSelectorDevicesOpened = getResources().getDrawable(R.drawable.arrow_up_selector_grey);
	}

	private void prepareTimeView() {
		String time = getResources().getString(R.string.time);
		// The label is the upper-cased "time" string, then the hour and minute, each passed
		// through DateUtilities.correctTimeUnit and joined by a colon.
		String hours = DateUtilities.correctTimeUnit(mTime.getHourOfDay());
		String minutes = DateUtilities.correctTimeUnit(mTime.getMinuteOfHour());
		mTvTime.setText(time.toUpperCase(Locale.getDefault()) + " : " + hours + ":" + minutes);
	}

	@Override
	public void onUserRestored() {
		// A new event needs no server data, so a fetch happens only when editing.
		if (mInEditMode) {
			fetchEventInfo();
		}
	}

	private void findViews() {
		mVpCalendar = (ViewPager) findViewById(R.id.aad_vp_calendar);
		mTvTime = (TextView) findViewById(R.id.aae_tv_time);
		mTvAudience = (TextView) findViewById(R.id.aae_tv_audience);
		mTvDevices = (TextView) findViewById(R.id.aae_tv_devices);
		mTvDone = (TextView) findViewById(R.id.aae_tv_done);
		mEtEventName = (EditText) findViewById(R.id.aae_et_new_event);
		mListViewCircles = (NonScrollListView) findViewById(R.id.aad_lv_circlesholder);
		mListViewDevices = (NonScrollListView) findViewById(R.id.aad_lv_devices);
	}

	private void setFonts() {
		mTvTime.setTypeface(FontsManager.getMontserratRegular());
		mTvAudience.setTypeface(FontsManager.getMontserratRegular());
		mTvDone.setTypeface(FontsManager.getMontserratRegular());
		mEtEventName.setTypeface(FontsManager.getMontserratRegular());
		((TextView) findViewById(R.id.aae_tv_title)).setTypeface(FontsManager.getMontserratRegular());
	}

	private void prepareCalendar() {
		mPagerAdapter = new CalendarPagerAdapter(this, this);
		mVpCalendar.setAdapter(mPagerAdapter);
		// start in the middle so the calendar can be paged both ways
		mVpCalendar.setCurrentItem(Integer.MAX_VALUE / 2);
	}

	/**
	 * Moves the calendar one page back with a smooth scroll; onClickRight moves one page forward.
	 */
	public void onClickLeft(View v) {
		mVpCalendar.setCurrentItem(mVpCalendar.getCurrentItem() - 1, true);
	}

	public void onClickRight(View v) {
		mVpCalendar.setCurrentItem(mVpCalendar.getCurrentItem() + 1, true);
	}

	private String getEventName() {
		String name = mEtEventName.getText().toString();
		// An empty field falls back to the upper-cased new_event string, so a request never
		// carries an empty name.
		if (name.length() == 0) {
			name = getResources().getString(R.string.new_event).toUpperCase(Locale.getDefault());
		}
		return name;
	}

	/**
	 * Circles are fetched only once. The first open shows the list from prepareCirclesList after
	 * the fetch; later opens reuse the adapter. In edit mode nothing opens until the event has come.
	 */
	public void onAudienceClick(View v) {
		// Drops focus from the name field before the list opens or closes.
		mEtEventName.clearFocus();
		if (mInEditMode && mEventToEdit == null) {
			return;
		}
		if (mListViewCircles.getVisibility() == View.VISIBLE) {
			mListViewCircles.setVisibility(View.GONE);
			setAudienceOpened(false);
		} else {
			if (mCirclesAdapter == null) {
				mTask = new FetchMyCirclesTask(this);
				mTask.execute();
			} else {
				mListViewCircles.setVisibility(View.VISIBLE);
				setAudienceOpened(true);
			}
		}
	}

	public void onDevicesClick(View v) {
		if (mListViewDevices.getVisibility() == View.VISIBLE) {
			mListViewDevices.setVisibility(View.GONE);
			setDevicesOpened(false);
		} else {
			// The list is rebuilt from CurrentUserModel on every open, so each open gets a new
			// adapter and any earlier pick is dropped.
			List<DeviceModel> devices = CurrentUserModel.getInstance().getDevices();
			mDevicesAdapter = new DevicesListAdapter(this, devices);
			mListViewDevices.setAdapter(mDevicesAdapter);
			mListViewDevices.setScrollAllowed(false);
			mListViewDevices.setVisibility(View.VISIBLE);
			setDevicesOpened(true);
		}
	}

	private void setDevicesOpened(boolean opened) {
		Drawable drawable = opened ? mSelectorDevicesOpened : mSelectorDevicesClosed;
		mTvDevices.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	private void setAudienceOpened(boolean opened) {
		Drawable drawable = opened ? mSelectorAudienceOpened : mSelectorAudienceClosed;
		mTvAudience.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
	}

	/**
	 * In edit mode the event's circle ids are passed so those circles start selected; otherwise
	 * nothing is preselected. onAudienceClick has already made sure mEventToEdit is set.
	 */
	private void prepareCirclesList(List<CircleModel> circles) {
		mCirclesAdapter = new CirclesListAdapter(this, circles, mInEditMode ? mEventToEdit.getCircleIds()
				: new ArrayList<Integer>());
		mListViewCircles.setAdapter(mCirclesAdapter);
		mListViewCircles.setScrollAllowed(false);
		// The fetch result opens the list and flips the arrow only if the list is still hidden.
		if (mListViewCircles.getVisibility() == View.GONE) {
			mListViewCircles.setVisibility(View.VISIBLE);
			setAudienceOpened(true);
		}
	}

	private void prepareUiForEdit() {
		DateTime eventDateTime = mEventToEdit.getDateTime();
		// Replaces mTime with the event's date and time, so Done keeps the original hour and
		// minute unless the user changes them.
		mTime = eventDateTime.toMutableDateTime();
		mEtEventName.setText(mEventToEdit.getName());
		mPagerAdapter.setSelectedDay(new Day(mEventToEdit.getDateTime()));
		prepareTimeView();
	}

	@Override
	public void onPostExecute(Object result) {
		super.onPostExecute(result);
		// On an error none of the branches runs, and mTask keeps the task that failed.
		if (!resultContainsError(result)) {
			ResultSuccess resultSuccess = (ResultSuccess) result;
			// mTask is reassigned before each execute, so its class names the request that just
			// finished.
			if (mTask instanceof FetchMyCirclesTask) {
				prepareCirclesList((List<CircleModel>) resultSuccess.getContent());
			} else if ((mTask instanceof AddEventTask) || (mTask instanceof AddCirclesToEventTask)) {
				// AddEventTask ends a create; AddCirclesToEventTask is the last step of the edit
				// chain.
				AddEventActivity.this.finish();
			} else if (mTask instanceof EditEventTask) {
				// editing continues by replacing the old circles with the selected ones
				EventParams eventParams = new EventParams().setEventIdentifier(mEventIdentifier).setCircleIds(
						mEventToEdit.getCircleIds());
				mTask = new RemoveCirclesFromEventTask(AddEventActivity.this, eventParams);
				mTask.execute();
			} else if (mTask instanceof RemoveCirclesFromEventTask) {
				// The last step adds the current selection. This may be null when circles were
				// loaded but none are checked.
				EventParams eventParams = new EventParams().setEventIdentifier(mEventIdentifier).setCircleIds(
						getSelectedCircles());
				mTask = new AddCirclesToEventTask(AddEventActivity.this, eventParams);
				mTask.execute();
			} else if (mTask instanceof FetchEventInfoTask) {
				// Stores the fetched event, which also unlocks the audience list in edit mode.
				mEventToEdit = (EventModel) resultSuccess.getContent();
				prepareUiForEdit();
			}
		}
	}

	/**
	 * Returns the ids of the checked circles, or null when the list is loaded with nothing
	 * checked. If the list was never opened, edit mode returns the event's original ids and create
	 * mode returns null. For example, an edit where the audience was never opened removes the old
	 * circles and then adds the same ids back.
	 */
	private List<Integer> getSelectedCircles() {
		List<Integer> circles = null;
		if (mCirclesAdapter != null) {
			List<CircleModel> circlesSelected = mCirclesAdapter.getSelectedCircles();
			if (circlesSelected.size() > 0) {
				circles = new ArrayList<Integer>();
				for (CircleModel circleModel : circlesSelected) {
					circles.add(circleModel.getId());
				}
			}
		} else if (mInEditMode) {
			circles = mEventToEdit.getCircleIds();
		}
		return circles;
	}

	public void onDoneClick(View v) {
		// Done does nothing until a day is selected in the calendar.
		if (mPagerAdapter.getSelectedDay() != null) {
			if (mDevicesAdapter != null) {
				mDevicesAdapter.getSelectedDevice();
			}
			List<Integer> audience = getSelectedCircles();
			String eventName = getEventName();
			DateTime selectedDate = mPagerAdapter.getSelectedDay().getDateTime();
			// Copies only year, month and day into mTime and keeps its hour and minute. For
			// example, a selected day D with mTime at 14:30 becomes D at 14:30.
			mTime.setYear(selectedDate.getYear());
			mTime.setMonthOfYear(selectedDate.getMonthOfYear());
			mTime.setDayOfMonth(selectedDate.getDayOfMonth());
			// Joda's toString gives an ISO 8601 timestamp with the zone offset.
			String date = mTime.toDateTime().toString();

			EventParams eventParams;
			// An edit sends only the name and date; circles are updated by the chain in
			// onPostExecute once EditEventTask succeeds.
			if (mInEditMode) {
				eventParams = new EventParams().setEventIdentifier(mEventIdentifier).setName(eventName)
						.setDate(date);
				mTask = new EditEventTask(this, eventParams);
			} else {
				eventParams = new EventParams().setCircleIds(audience).setDate(date).setName(eventName);
				mTask = new AddEventTask(this, eventParams, false);
			}
			mTask.execute();
		}
	}

	public void onTimeClick(View v) {
		// Opens a 24-hour picker that starts at mTime's hour and minute.
		new TimePickerDialog(this, this, mTime.getHourOfDay(), mTime.getMinuteOfHour(), true).show();
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		DateTime selectedDateTime;
		Day selectedDay = mPagerAdapter.getSelectedDay();
		// With no day selected, the current date is the base for correctSelectedTime.
		if (selectedDay == null) {
			selectedDateTime = new DateTime();
		} else {
			selectedDateTime = selectedDay.getDateTime();
		}
		DateTime timeCorrected = DateUtilities.correctSelectedTime(hourOfDay, minute, selectedDateTime);
		// MutableDateTime.setTime copies only the time of day, so mTime's date stays as it was
		// until Done.
		mTime.setTime(timeCorrected);
		prepareTimeView();
	}

	@Override
	public void onSelectedDayChanged(Day dayClicked) {
		// A new day re-runs the correction with the current hour and minute, so the kept time is
		// checked against that day.
		mTime.setTime(DateUtilities.correctSelectedTime(mTime.getHourOfDay(), mTime.getMinuteOfHour(),
				dayClicked.getDateTime()));
		prepareTimeView();
	}
}
