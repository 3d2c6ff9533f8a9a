/*
 * Shows one circle's members in a list and lets the user rename the circle, delete a member by
 * swiping a row and confirming in a popup, or open a second instance of this activity in picker
 * mode to choose phonebook or Facebook contacts to add to it. onCreate reads the mode and circle
 * id, and loading starts later in onUserRestored through restoreCircle, which picks one of three
 * loader tasks by id. Every task writes to the shared mTask field, and onTaskResultSuccess
 * branches on the type of the task started last. A picker-mode instance that is recreated from
 * saved state closes at once. A circle named "facebook" without the user_friends permission first
 * runs a login, then pushes the fetched friends into the circle before showing it.
 */
package uk.co.ee.soldatia.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.adapters.OneCircleAdapter;
import uk.co.ee.soldatia.async_tasks.circle_tasks.DeleteContactsTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.EditCircleTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchCircleInfoTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.LoadPhoneContactsTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.PopulateCircleTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.facebook_tasks.FetchFacebookFriendsTask;
import uk.co.ee.soldatia.fragments.PopupConfirmFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.OneCircleEtTextWatcher;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.helpers.circle_utils.CircleUtils;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.FacebookFriendsOnePage;
import uk.co.ee.soldatia.models.data.CurrentUserModel;
import uk.co.ee.soldatia.models.task_params.DeleteContactsParams;
import uk.co.ee.soldatia.models.task_params.EditCircleParams;
import uk.co.ee.soldatia.models.task_params.PopulateCircleParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.swipe_layout.SwipeLayout;

/**
 * Activity responsible for managing circles
 */
public class OneCircleActivity extends BaseSoldatiaActivity implements PopupConfirmFragment.OnConfirmListener,
        OneCircleEtTextWatcher.OnTextChangedListener,
        OneCircleAdapter.OnSelectedMembersChangedListener,
        OneCircleAdapter.OnMemberSwipeListener,
        AbsListView.OnScrollListener {
    /**
     * Request codes for startActivityForResult; onActivityResult keeps cancelled results for both
     * of them away from the base class.
     */
    private static final int REQUEST_CODE_FACEBOOK_FRIENDS = 25;
    private final static int REQUEST_CODE_ADD_NEW_MEMBERS = 26;
    /**
     * Id given to the Facebook label built at runtime, so the list can be laid out BELOW it.
     */
    private final static int FACEBOOK_LABEL_ID = 123;
    /**
     * Intent and saved-state keys: _ID may hold CircleModel.ID_PHONEBOOK or ID_FACEBOOK instead of
     * a real circle id, _TARGET_ID is the circle that picked members go into, and _ADDED_MEMBERS
     * lists identifiers already in that circle so the picker can hide them.
     */
    public final static String _ID = "id";
    public final static String _NAME = "name";
    public final static String _PICKER_MODE = "picker_mode";
    public final static String _TARGET_ID = "target_id";
    public final static String _ADDED_MEMBERS = "members";
    private TextView mTvCircleName;
    private ImageView mIvAction;
    private ListView mListView;
    private EditText mEtSearch;
    private Button mClearSearchButton;
    private EditText mEtCircleName;
    /**
     * True while the rename EditText is shown; onActionClick then confirms the rename instead of
     * opening the picker.
     */
    private boolean mInEditMode = false;
    private boolean mInPickerMode = false;
    /**
     * Set when a picker-mode instance is recreated from saved state; onCreate then finishes before
     * building any views.
     */
    private boolean mToFinishAfterRestore = false;
    /**
     * True during the Facebook permission flow started in onUserRestored; it is cleared once
     * members are shown, or after the populate result when restoreCircle runs.
     */
    private boolean mRequestingFacebookPermissions = false;
    /**
     * Makes prepareList attach this activity as the list's scroll listener.
     */
    private boolean mIsFacebook = false;
    private CircleModel mCurrentCircle;
    private int mCircleId = -2;
    private String mCircleName;
    private OneCircleAdapter mAdapter;
    /**
     * Recomputed by detectCircleIsEditable after each load; it decides whether the adapter gets
     * the swipe-to-delete listener.
     */
    private boolean mCircleIsEditable;
    /**
     * Member and swipe row waiting for popup confirmation; onSwipeOpened sets them and
     * onCancelClick clears the member.
     */
    private CircleMember mMemberToDelete;
    private SwipeLayout mCurrentSwipeLayout;
    private String mFacebookNextPageLink;
    /**
     * While true, onPreExecute skips the base class's version. A Facebook page result resets it to
     * false.
     */
    private boolean mLoadingMoreMembers = false;
    private int mOpenedPosition = -1;

    /**
     * Picker mode must be known first, because a restored picker finishes without a layout.
     * findViews must follow setContentView and come before setFonts and manageViews, which use the
     * found views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    restorePickerMode(savedInstanceState);
        if (mToFinishAfterRestore) {
            finish();
            return;
        }
        restoreCircleInfo(savedInstanceState);
        setContentView(R.layout.activity_one_circle);
    findViews();
        setFonts();
    manageViews();
    }

  /**
   * A circle is editable only outside picker mode, when it is not the user's own "me" circle, and
   * when it is not the phonebook or Facebook pseudo-circle. It dereferences mCurrentCircle, so it
   * runs only after a load has set it.
   */
  private void detectCircleIsEditable() {
        mCircleIsEditable = !mInPickerMode && !mCurrentCircle.isMe() && mCircleId != CircleModel.ID_PHONEBOOK && mCircleId != CircleModel.ID_FACEBOOK;
    }

  /**
   * The first call comes from onCreate, when mCurrentCircle is still null, so only the picker icon
   * is applied. Each successful load calls it again with the circle present.
   */
  private void manageViews() {
        if (mInPickerMode) {
            mIvAction.setImageResource(R.drawable.btn_confirm);
        }
        if (mCurrentCircle != null) {
            if (mCurrentCircle.isMe() && !mInPickerMode) {
            mIvAction.setVisibility(View.GONE);
                findViewById(R.id.aoc_rel_top_bar).setClickable(false);
            }
            if (mInPickerMode) {
                setViewsToPickerMode();
            }

            if (mCircleId == CircleModel.ID_FACEBOOK) {
            createFacebookLabelView();
            }
        }
    }

    /**
     * Builds a 35dp-high label under the top bar. It then gives the list new MATCH_PARENT by
     * WRAP_CONTENT params anchored below the label, which replaces the list's previous layout
     * rules.
     */
    private void createFacebookLabelView() {
        TextView tvFacebookLabel = new TextView(this);
        tvFacebookLabel.setTypeface(FontsManager.getMontserratRegular());
        tvFacebookLabel.setGravity(Gravity.CENTER);
        tvFacebookLabel.setTextColor(getResources().getColor(R.color.white));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                DimensionsHandler.convertDipToPixels(this, 35));
        params.addRule(RelativeLayout.BELOW, R.id.aoc_rel_top_bar);

        tvFacebookLabel.setText(getString(R.string.facebook_label));
        tvFacebookLabel.setId(FACEBOOK_LABEL_ID);
        tvFacebookLabel.setLayoutParams(params);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        listParams.addRule(RelativeLayout.BELOW, FACEBOOK_LABEL_ID);
        mListView.setLayoutParams(listParams);

        ((ViewGroup) findViewById(R.id.rel_holder)).addView(tvFacebookLabel);
    }

  /**
   * -3 marks an intent without an id, in which case the id saved by onSaveInstanceState is used.
   */
  private void restoreCircleInfo(Bundle savedInstanceState) {
        mCircleId = getIntent().getIntExtra(_ID, -3);
        mCircleName = getIntent().getStringExtra(_NAME);
        if (mCircleId == -3) {
            mCircleId = savedInstanceState.getInt(_ID);
        }
    }

    /**
     * A fresh launch takes picker mode from the intent. A recreated picker instance is flagged to
     * finish instead of being rebuilt.
     */
    private void restorePickerMode(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mInPickerMode = savedInstanceState.getBoolean(_PICKER_MODE);
            if (mInPickerMode) {
                mToFinishAfterRestore = true;
            }
        } else {
            mInPickerMode = getIntent().getBooleanExtra(_PICKER_MODE, false);
        }
    }

    /**
     * Hides the list until a result arrives, since prepareList makes it visible again. The pseudo
     * ids choose the phonebook or Facebook loaders, and any other id is fetched as a real circle.
     */
    private void restoreCircle() {
        mListView.setVisibility(View.GONE);
        if (mCircleId == CircleModel.ID_PHONEBOOK) {
            restorePhoneBookContacts();
        } else if (mCircleId == CircleModel.ID_FACEBOOK) {
            mIsFacebook = true;
            restoreFacebookContacts();
        } else {
            mTask = new FetchCircleInfoTask(this, String.valueOf(mCircleId));
            mTask.execute();
        }
    }

  private void restorePhoneBookContacts() {
        mTvCircleName.setText(getResources().getString(R.string.address_book));
        mTask = new LoadPhoneContactsTask(this, this);
        mTask.execute();
    }

  /**
   * Without the user_friends permission this only starts a login asking for it. Otherwise it
   * fetches the first friends page, which is why the page link is null.
   */
  private void restoreFacebookContacts() {
        if (!mFacebookManager.isPermissionGranted("user_friends")) {
            mFacebookManager.loginOrRestore(Arrays.asList(new String[]{"user_friends"}));
        } else {
            mTvCircleName.setText("facebook");
            mTask = new FetchFacebookFriendsTask(this, null);
            mTask.execute();
        }
    }

  public void findViews() {
        mListView = (ListView) findViewById(R.id.aoc_list);
        mTvCircleName = (TextView) findViewById(R.id.aoc_tv_circle_name);
        mIvAction = (ImageView) findViewById(R.id.aoc_iv_plus);
        mEtCircleName = (EditText) findViewById(R.id.aoc_et_circle_name);
    }

  private void setFonts() {
        FontsManager.setFont(mTvCircleName, FontsManager.getMontserratRegular());
        FontsManager.setFont(mEtCircleName, FontsManager.getMontserratRegular());
    }

    /**
     * The first call creates the adapter and installs the swipe listener only if the circle is
     * editable; later calls just swap the items. Because of this, the swipe listener chosen the
     * first time stays even if mCircleIsEditable changes.
     */
    private void prepareList(List<CircleMember> members) {
        if (mAdapter == null) {
          mAdapter = new OneCircleAdapter(OneCircleActivity.this, members, mInPickerMode);
          mAdapter.setOnSelectedMembersChangeListener(this);
          mAdapter.setOnMemberSwipeListener(mCircleIsEditable ? this : null);
          mListView.setAdapter(mAdapter);
        } else {
            mAdapter.replaceItems(members);
            mAdapter.notifyDataSetChanged();
        }
        mListView.setVisibility(View.VISIBLE);

        if (mIsFacebook) {
            mListView.setOnScrollListener(this);
        }
    }

    /**
     * Replaces the top bar with the search panel and removes the back and plus views. The clear
     * button starts hidden when the search text is empty.
     */
    private void setViewsToPickerMode() {
        ViewGroup topPanel = (ViewGroup) findViewById(R.id.aoc_rel_top_bar);
        ViewGroup relHolder = (ViewGroup) findViewById(R.id.rel_holder);

        topPanel.removeAllViews();
    relHolder.removeView(findViewById(R.id.aoc_iv_back));
    relHolder.removeView(findViewById(R.id.aoc_iv_plus));
        View toAdd = LayoutInflater.from(this).inflate(R.layout.layout_one_circle_search_top_panel, topPanel, false);
        topPanel.addView(toAdd);

        mEtSearch = (EditText) toAdd.findViewById(R.id.locstp_et_search);
        mEtSearch.addTextChangedListener(new OneCircleEtTextWatcher(this));
        mClearSearchButton = (Button) toAdd.findViewById(R.id.locstp_et_clear_btn);

        if (mEtSearch.getText().length() == 0) {
            mClearSearchButton.setVisibility(View.GONE);
        } else {
            mClearSearchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the selection from the list's adapter. If at least one member is chosen, they are sent
     * to the _TARGET_ID circle (0 if the extra is missing). If none are chosen, the activity
     * returns RESULT_CANCELED and closes.
     */
    private void populateCircle() {
        Collection<CircleMember> selected = ((OneCircleAdapter) mListView.getAdapter()).getSelectedMembers();
        if (selected.size() > 0) {
            PopulateCircleParams params = new PopulateCircleParams();
            params.setAccessToken(CurrentUserModel.getInstance().getApiAccessToken());
            params.setContactDetails(new ArrayList<>(selected));
            mTask = new PopulateCircleTask(this, params, String.valueOf(getIntent().getIntExtra(_TARGET_ID, 0)));
            mTask.execute();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Filters the list on each change to the search text, but does nothing before the first list
     * has been prepared.
     */
    @Override
    public void onTextChanged(CharSequence newName) {
        if (mAdapter != null) {
            mAdapter.getFilter().filter(newName);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() == 0) {
            mClearSearchButton.setVisibility(View.GONE);
        } else {
            mClearSearchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * restoreCircleInfo and restorePickerMode read these two values back after the activity is
     * recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(_ID, mCircleId);
        outState.putBoolean(_PICKER_MODE, mInPickerMode);
    }

    /**
     * The name check ignores case, so "Facebook" matches. Without the permission, the friends
     * fetched after login are pushed into this circle by PopulateCircleTask (see
     * onTaskResultSuccess). Otherwise the circle loads normally.
     */
    @Override
    protected void onUserRestored() {
        super.onUserRestored();
        if (mCircleName != null && mCircleName.toLowerCase(Locale.getDefault()).equals("facebook") && !mFacebookManager.isPermissionGranted("user_friends")) {
            mIsFacebook = true;
            mRequestingFacebookPermissions = true;
            mFacebookManager.loginOrRestore(Arrays.asList(new String[]{"user_friends"}));
        } else {
            restoreCircle();
        }
    }

    /**
     * Enters rename mode only when not already editing, not picking, and CircleUtils allows
     * renaming this circle. The current name is copied in upper case, the action icon becomes
     * confirm, and the soft keyboard is forced open.
     */
    public void onCircleNameClick(View v) {
        if (!mInEditMode && !mInPickerMode && CircleUtils.isCircleNameChangeAllowed(mCurrentCircle)) {
            mInEditMode = true;
            mTvCircleName.setVisibility(View.GONE);
            mEtCircleName.setVisibility(View.VISIBLE);
            mEtCircleName.setText(mTvCircleName.getText().toString().toUpperCase(Locale.getDefault()));
            mEtCircleName.requestFocus();
            mIvAction.setImageResource(R.drawable.btn_confirm);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInputFromWindow(((RelativeLayout) findViewById(R.id.rel_holder)).getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
        }
    }

    /**
     * The action button has three roles: in picker mode it submits the selection, in edit mode it
     * confirms the rename, and otherwise it opens a picker. The picker lists Facebook or phonebook
     * contacts depending on the current circle, with this circle as target and its members'
     * identifiers to exclude.
     */
    public void onActionClick(View v) {
        if (mInPickerMode) {
            populateCircle();
        } else if (mInEditMode) {
            ViewManager.closeKeyboard(this);
            String newName = mEtCircleName.getText().toString();
            // The comparison ignores case, so "Team" edited to "TEAM" counts as unchanged and
            // leaves edit mode without a request.
            if (newName.toLowerCase(Locale.getDefault()).equals(mCurrentCircle.getName().toLowerCase(Locale.getDefault()))) {
                finishEdit();
            } else {
                String accessToken = CurrentUserModel.getInstance().getApiAccessToken();
                EditCircleParams params = new EditCircleParams(accessToken, mCurrentCircle.getName(), newName, null);
                mTask = new EditCircleTask(this, params);
                mTask.execute();
            }
        } else {
            Intent intent = new Intent(this, OneCircleActivity.class);
            int id = mCurrentCircle.isFacebook() ? CircleModel.ID_FACEBOOK : CircleModel.ID_PHONEBOOK;
            intent.putExtra(_ID, id);
            intent.putExtra(_PICKER_MODE, true);
            intent.putExtra(_TARGET_ID, mCircleId);
            intent.putExtra(_ADDED_MEMBERS, CircleUtils.extractIdentifiersFromMembers(mCurrentCircle
                    .getMembers()));
            startActivityForResult(intent, REQUEST_CODE_ADD_NEW_MEMBERS);
        }
    }


    /**
     * A successful add-members picker reloads the circle so new members appear. Cancelled results
     * for the two local request codes stop here, and all other results go to the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ADD_NEW_MEMBERS) {
                restoreCircle();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            if (requestCode != REQUEST_CODE_ADD_NEW_MEMBERS && requestCode != REQUEST_CODE_FACEBOOK_FRIENDS) {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * If login is cancelled during the permission flow there is nothing to show, so the activity
     * closes.
     */
    @Override
    public void onLoginCanceled() {
        if (mRequestingFacebookPermissions) {
            finish();
        } else {
            super.onLoginCanceled();
        }
    }

  /**
   * Copies the edited text into the header and the model and puts the plus icon back. It is used
   * both after an EditCircleTask succeeds and when the name did not change.
   */
  private void finishEdit() {
        mInEditMode = false;
        CharSequence newName = mEtCircleName.getText();
        mTvCircleName.setVisibility(View.VISIBLE);
        mEtCircleName.setVisibility(View.GONE);
        mTvCircleName.setText(newName);
        mIvAction.setImageResource(R.drawable.btn_plus_selector);

        mCurrentCircle.setName(newName.toString());
    }

    /**
     * Skips the base class's pre-execute step while more members are being loaded.
     */
    @Override
    public void onPreExecute() {
        if (!mLoadingMoreMembers) {
        super.onPreExecute();
    }
    }

    /**
     * The branch depends on which task type mTask holds: rename, populate, delete, or one of the
     * three loaders.
     */
    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        if (mTask instanceof EditCircleTask) {
            finishEdit();
        } else if (mTask instanceof PopulateCircleTask) {
            // In the permission flow the friends have just been added to the circle, so the circle
            // reloads, unless the activity was already destroyed.
            if (mRequestingFacebookPermissions) {
              enableStopTaskOnDestroy();
                mRequestingFacebookPermissions = false;
                if (!mDestroyed) {
                    restoreCircle();
                }
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else if (mTask instanceof DeleteContactsTask) {
            restoreCircle();
        } else {
            // FetchCircleInfoTask returns a whole CircleModel. The phonebook and Facebook loaders
            // return only members, so a model is created and given the pseudo id and name.
            if (mTask instanceof FetchCircleInfoTask) {
                mCurrentCircle = (CircleModel) resultSuccess.getContent();
                mTvCircleName.setText(mCurrentCircle.getName());
            } else {
                if (mCurrentCircle == null) {
                    mCurrentCircle = new CircleModel();
                }
                if (mTask instanceof LoadPhoneContactsTask) {
                    mCurrentCircle.setId(CircleModel.ID_PHONEBOOK);
                    mCurrentCircle.setName(getString(R.string.address_book));
                } else if (mTask instanceof FetchFacebookFriendsTask) {
                    // During the permission flow, the first friends page is not displayed. It is
                    // sent to circle mCircleId by PopulateCircleTask with a null token, and the
                    // method returns before building the list.
                    if (mRequestingFacebookPermissions) {
                        mTask = new PopulateCircleTask(this, new PopulateCircleParams(null, ((FacebookFriendsOnePage) resultSuccess.getContent()).getMembers()),
                                String.valueOf(mCircleId));
                        mTask.execute();
                        return;
                    } else {
                        mCurrentCircle.setId(CircleModel.ID_FACEBOOK);
                        mCurrentCircle.setName("facebook");
                    }
                }
                Object content = resultSuccess.getContent();
                boolean addMoreMembers = false;
                // A Facebook page keeps its next-page link and re-attaches the scroll listener. A
                // plain List result is taken as the member list.
                if (content != null) {
                    List<CircleMember> members = null;
                    if (content instanceof List) {
                        members = (List<CircleMember>) content;
                    } else if (content instanceof FacebookFriendsOnePage) {
                        FacebookFriendsOnePage membersPage = (FacebookFriendsOnePage) content;
                        members = membersPage.getMembers();
                        mFacebookNextPageLink = membersPage.getNextPageLink();
                        addMoreMembers = true;
                        mLoadingMoreMembers = false;
                        if (mListView != null) {
                            mListView.setOnScrollListener(this);
                        }
                    }
                    // In picker mode, contacts already in the target circle are removed using the
                    // identifiers that onActionClick put in the intent.
                    if (mInPickerMode && members != null) {
                        String[] addedBefore = getIntent().getStringArrayExtra(_ADDED_MEMBERS);
                        members = CircleUtils.excludeSelectedMembers(members, addedBefore);
                    }
                    // Members from a Facebook page are appended to the existing list. Any other
                    // result replaces the members.
                    if (addMoreMembers) {
                        List<CircleMember> currentMembers = mCurrentCircle.getMembers();
                        currentMembers.addAll(members);
                    } else {
                        mCurrentCircle.replaceMembers(members);
                    }
                }
            }
            detectCircleIsEditable();
            if (mCurrentCircle.getMembers() != null) {
                // If the permission flow finds the circle empty, it fetches friends with
                // stop-on-destroy disabled and returns. Otherwise the flow ends and the list is
                // shown.
                if (mRequestingFacebookPermissions && mCurrentCircle.getMembers().size() == 0) {
                    disableStopTaskOnDestroy();
                    mTask = new FetchFacebookFriendsTask(this, null);
                    mTask.execute();
                    return;
                }
                mRequestingFacebookPermissions = false;
                enableStopTaskOnDestroy();
              prepareList(mCurrentCircle.getMembers());
            }
            manageViews();
        }
    }

    /**
     * Deletes the member waiting for confirmation from this circle by its id. A DeleteContactsTask
     * success reloads the circle.
     */
    @Override
    public void onOkClick() {
        if (mMemberToDelete != null) {
            int id = mMemberToDelete.getId();
            DeleteContactsParams params = new DeleteContactsParams();
            params.setIdentifiers(new Integer[]{id});
            mTask = new DeleteContactsTask(this, params, mCircleId);
            mTask.execute();
        }
    }

    /**
     * Closes the open swipe row with animation and drops the member that was waiting for
     * confirmation.
     */
    @Override
    public void onCancelClick() {
        if (mCurrentSwipeLayout != null) {
            mCurrentSwipeLayout.close(true);
        }
        mMemberToDelete = null;
    }

    /**
     * When a fragment such as the confirm popup is on the back stack, pressing back counts as
     * cancel, so the swipe row closes before the base class pops it.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            onCancelClick();
        }
        super.onBackPressed();
    }

    @Override
    public void onBackClick(View v) {
        ViewManager.closeKeyboard(this);
        super.onBackClick(v);
    }

    public void onAddFriendsClick(View v) {
        populateCircle();
    }

    public void onClearClick(View v) {
        mEtSearch.setText("");
        mClearSearchButton.setVisibility(View.GONE);
    }


  @Override
  public void onSelectedMembersChangedListener(Collection<CircleMember> newSelectedMembers) {
    }

  /**
   * Remembers the swiped row and its member, then opens the confirm popup with fade animations
   * inside rel_holder. The answer comes back through onOkClick or onCancelClick.
   */
  @Override
  public void onSwipeOpened(SwipeLayout layout, CircleMember member) {
        mCurrentSwipeLayout = layout;
        mMemberToDelete = member;
        ViewManager.openFragment(new PopupConfirmFragment(), "confirm_fragment", this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
