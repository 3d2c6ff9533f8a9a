/*
 * Lets the user view and manage their contact circles: fetch them, create one by name, delete one
 * by dragging it onto the add button, and choose a default circle. Each server call is a task, and
 * onTaskResultSuccess picks the next step by the type of the task last stored in mTask and the
 * type of its result. After the user is restored, Facebook friends are fetched, then circles;
 * members of the facebook circle who are no longer friends are deleted and circles fetched again
 * before anything is drawn. mRequestingPublishPermissions carries a pending default change to the
 * facebook circle across a permission login.
 */
package uk.co.ee.soldatia.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.async_tasks.BaseTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.AddCircleTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.DeleteCircleTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.DeleteContactsTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.EditCircleTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.FetchMyCirclesTask;
import uk.co.ee.soldatia.async_tasks.circle_tasks.facebook_tasks.FetchFacebookFriendsTask;
import uk.co.ee.soldatia.fragments.PopupCircleNameFragment;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.helpers.ViewManager;
import uk.co.ee.soldatia.helpers.circle_utils.AutoScrollManager;
import uk.co.ee.soldatia.helpers.circle_utils.CircleUtils;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesDragManager;
import uk.co.ee.soldatia.helpers.circle_utils.CirclesFactory;
import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.models.FacebookFriendsOnePage;
import uk.co.ee.soldatia.models.task_params.DeleteContactsParams;
import uk.co.ee.soldatia.models.task_params.EditCircleParams;
import uk.co.ee.soldatia.models.task_results.ResultSuccess;
import uk.co.ee.soldatia.views.circles.CirclesPad;

/**
 * The add button doubles as the delete target during a drag: the drag callbacks switch its icon,
 * label and background.
 */
public class CirclesActivity extends BaseSoldatiaActivity implements CirclesPad.OnBottomReachedListener, PopupCircleNameFragment.OnNameEnteredListener, CirclesDragManager.OnCircleDragListener, CirclesDragManager.OnCircleDeleteListener, CirclesDragManager.OnNewDefaultListener {

    /**
     * Replaced by each circle fetch; starts empty so onNameEntered can check names before the
     * first fetch returns.
     */
    private List<CircleModel> mCircles;

    private CirclesPad mCirclesPad;
    private View mAddCircleBtn;
    private TextView mTvAddDeleteCircle;
    private ImageView mIvAddDeleteCircle;

    private CirclesFactory mCirclesFactory;
    private CirclesDragManager mCirclesDragManager;

    /**
     * Friends from the Facebook fetch; read when the circle list arrives to find facebook-circle
     * members who are no longer friends.
     */
    private List<CircleMember> mAllSoldatiaFriends;
    /**
     * Circle being added or deleted; a non-null value tells onTaskResultSuccess that an add or
     * delete result should trigger a refetch, and it is cleared after any result that reaches the
     * final branch.
     */
    private CircleModel mCircleOnAction;

    /**
     * True while a default change to the facebook circle waits for the publish_actions permission;
     * while set, setEveryResumeRestore is off and the next circle fetch commits that default
     * instead of drawing circles.
     */
    private boolean mRequestingPublishPermissions = false;

    public CirclesActivity(){
        mCircles = new ArrayList<>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_circles);

        findViews();
        setFonts();


        setEveryResumeRestore(true);


        mCirclesFactory = new CirclesFactory(this);
        mCirclesDragManager = new CirclesDragManager(mCirclesPad);
        mCirclesDragManager.setOnCircleDragListener(this);
        mCirclesDragManager.setOnCircleDeleteListener(this);
        mCirclesDragManager.setNewDefaultListener(this);

        mCirclesFactory.setCirclesDragManager(mCirclesDragManager);

        mCirclesPad.setOnBottomReachedListener(this);

        // Drops anywhere inside the holder reach the drag manager.
        findViewById(R.id.rel_holder).setOnDragListener(mCirclesDragManager);

        // Set drag listener to add circle button too
        mAddCircleBtn.setOnDragListener(mCirclesDragManager);

        // AutoScrollManager is a shared instance; init points it at this screen's scroll view.
        AutoScrollManager.getInstance().init((ScrollView) findViewById(R.id.ac_scroll_view));
    }

    private void restoreMyCircles(){
        // Circles stay hidden until placeCirclesOnUi shows them again. This fetch runs on the
        // thread-pool executor, unlike the other tasks here, which use execute.
        mCirclesPad.setVisibility(View.GONE);
        mTask = new FetchMyCirclesTask(this);
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "" });
    }

    private void getFacebookFriends(){
        mTask = new FetchFacebookFriendsTask(this, null);
        mTask.execute(new String[]{});
    }

    private void deleteMemberFromCircle(DeleteContactsParams contactsParams, int circleId){
        // Kept in a local rather than mTask, so mTask keeps referring to the fetch that
        // restoreMyCircles starts right after.
        BaseTask task = new DeleteContactsTask(this, contactsParams, circleId);
        task.execute(new String[]{});
    }

    /**
     * Sequence: user restored, then Facebook friends fetched, then circles fetched.
     * mAllSoldatiaFriends must be set before the circle result is handled.
     */
    @Override
    public void onUserRestored() {
        super.onUserRestored();
        getFacebookFriends();
    }

    private void findViews(){
        mCirclesPad = (CirclesPad) findViewById(R.id.ac_rel_circles_pad);
        mAddCircleBtn = findViewById(R.id.ac_rel_add_button);
        mTvAddDeleteCircle = ((TextView) findViewById(R.id.ac_tv_add_circle));
        mIvAddDeleteCircle = ((ImageView) findViewById(R.id.ac_iv_add_circle));
    }

    private void setFonts(){
        FontsManager.setFont(((TextView) findViewById(R.id.ac_tv_title)), FontsManager.getMontserratRegular());
        FontsManager.setFont(((TextView) findViewById(R.id.ac_tv_add_circle)), FontsManager.getMontserratRegular());
    }

    public void onAddCircleClick(View view){
        ViewManager.openFragment(new PopupCircleNameFragment(), "", this, R.anim.fadein, 0, 0, R.anim.fadeout, R.id.rel_holder);
    }

    @Override
    public void onBottomReached() {
        // Pins the button as a 100 dp square to the bottom-left corner with 10 dp margins,
        // replacing its previous layout params.
        int delDim = DimensionsHandler.convertDipToPixels(this, 100);
        int dim = DimensionsHandler.convertDipToPixels(this, 10);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(delDim, delDim);

        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        layoutParams.leftMargin = dim;
        layoutParams.bottomMargin = dim;

        mAddCircleBtn.setLayoutParams(layoutParams);
    }

    @Override
    public void onNameEntered(String circleName) {
        if (CircleUtils.circleNameIsPresent(circleName, mCircles)){
            String errorString = getResources().getString(R.string.circle_name_present);
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
        }
        else{

            // Stored so that the AddCircleTask result is recognised in onTaskResultSuccess and
            // triggers a refetch.
            mCircleOnAction = new CircleModel(circleName);

            mTask = new AddCircleTask(this, mCircleOnAction);
            mTask.execute(new String[]{});
        }
    }

    @Override
    public void onTaskResultSuccess(ResultSuccess resultSuccess) {
        Object result = resultSuccess.getContent();
        // Both the task type and the result type must match; any other pairing falls through to
        // the final else branch.
        if (mTask instanceof FetchFacebookFriendsTask && result instanceof FacebookFriendsOnePage){

            FacebookFriendsOnePage facebookFriendsOnePage = (FacebookFriendsOnePage) result;
            mAllSoldatiaFriends = facebookFriendsOnePage.getMembers();

            restoreMyCircles();

        }
        else if (mTask instanceof FetchMyCirclesTask && result instanceof List){
            mCircles = (List<CircleModel>) result;

            ArrayList<Integer> ids = null;

            if (mCircles != null) {

                for (CircleModel circle : mCircles) {
                    // Names are compared lower-cased, so Facebook and FACEBOOK both match; only
                    // the first such circle is checked because of the break below.
                    if (circle.getName().toLowerCase(Locale.getDefault()).equals("facebook")) {


                        for (CircleMember member : circle.getMembers()) {
                            // contains relies on CircleMember equality. Example: a facebook circle
                            // with members 4, 7 and 9 where only 7 is still a friend collects ids
                            // 4 and 9 into one delete request.
                            if (!mAllSoldatiaFriends.contains(member)) {

                                if (ids == null){
                                    ids = new ArrayList<>();
                                }
                                ids.add(member.getId());
                            }
                        }

                        if (ids != null){
                            DeleteContactsParams deleteContactsParams = new DeleteContactsParams();
                            Integer[] idsArray = new Integer[ids.size()];
                            deleteContactsParams.setIdentifiers(ids.toArray(idsArray));
                            deleteMemberFromCircle(deleteContactsParams, circle.getId());
                            // delete members from facebook circle and restore circles
                            restoreMyCircles();
                            // Returning here skips sorting and drawing; circles stay hidden until
                            // a fetch finds no stale members.
                            return;
                        }

                        break;
                    }
                }

                // Sorted by CircleModel's own ordering before either drawing or committing a
                // default.
                Collections.sort(mCircles);

                // A pending permission request reuses this fetch to commit the facebook circle as
                // default and draws nothing; if no facebook circle exists, the flag stays set.
                if (mRequestingPublishPermissions) {
                    for (CircleModel circle : mCircles){
                        if (circle.getName().toLowerCase(Locale.getDefault())
                                .equals("facebook")){
                            commitNewDefault(circle);
                            break;
                        }
                    }
                }else{

                    placeCirclesOnUi();
                }

            }
        }
        else {
            // Add and delete results refetch only when mCircleOnAction was set by the matching
            // action.
            if (mTask instanceof AddCircleTask && mCircleOnAction != null){

                restoreMyCircles();

            }
            else if (mTask instanceof DeleteCircleTask && mCircleOnAction != null){

                restoreMyCircles();

            }
            else if (mTask instanceof EditCircleTask && mRequestingPublishPermissions) {
                restoreMyCircles();
                mRequestingPublishPermissions = false;
                setEveryResumeRestore(true);
            }

            mCircleOnAction = null;
        }
    }



    /**
     * Rebuilds the pad from mCircles through the factory, which was given the drag manager in
     * onCreate.
     */
    private void placeCirclesOnUi(){
        mCirclesPad.setVisibility(View.VISIBLE);
        mCirclesPad.removeAllCircles();
        mCirclesPad.addCircles(mCirclesFactory.createCircles(mCircles));
    }



    @Override
    public void onCircleDragStarted() {

        mIvAddDeleteCircle.setImageResource(R.drawable.btn_addcircle_red);
        ViewManager.assignRotationAnimation(mIvAddDeleteCircle, 0f, 45f);
        mTvAddDeleteCircle.setText(getResources().getString(R.string.delete_circle));

    }

    @Override
    public void onCircleDragEnded() {

        mIvAddDeleteCircle.setImageResource(R.drawable.btn_addcircle);
        ViewManager.assignRotationAnimation(mIvAddDeleteCircle, 45f, 0f);
        mTvAddDeleteCircle.setText(getResources().getString(R.string.add_circle));

        // Reset background for add circle button
        mAddCircleBtn.setBackgroundResource(R.drawable.circle_selector_white_green_p);

    }

    @Override
    public void onRecycleBinEntered() {

        mAddCircleBtn.setBackgroundResource(R.drawable.circle_semi_transparent_green);
    }

    @Override
    public void onRecycleBinExited() {

        mAddCircleBtn.setBackgroundResource(R.drawable.circle_selector_white_green_p);
    }

    @Override
    public void onCircleDelete(CircleModel circleToDelete) {

        // Marks the pending delete so that its result refreshes the list.
        mCircleOnAction = circleToDelete;

        mTask = new DeleteCircleTask(this, circleToDelete);
        mTask.execute(new String[]{});
    }

    @Override
    public void onNewDefault(CircleModel oldDefault, CircleModel newDefault) {
        if (oldDefault != null && newDefault != null){

            // Making the Facebook circle default requires publish permission
            if (newDefault.getName().toLowerCase(Locale.getDefault()).equals("facebook") && !mFacebookManager.isPermissionGranted("publish_actions")){

                mRequestingPublishPermissions = true;
                setEveryResumeRestore(false);

                // The new default itself is not stored; only the flag is set, and the facebook
                // circle is looked up again by name on the next circle fetch.
                mFacebookManager.loginOrRestore(Arrays.asList("publish_actions"));


            }else{
                commitNewDefault(newDefault);
            }
        }
    }

    @Override
    public void onLoginCanceled() {
        // A cancelled permission login drops the pending change and fetches circles again so they
        // are drawn.
        if (mRequestingPublishPermissions){
            mRequestingPublishPermissions = false;
            setEveryResumeRestore(true);
            restoreMyCircles();
        }else{
            super.onLoginCanceled();
        }
    }

    /**
     * Sends only the circle name with the new-default flag and ID_NEW; storing the task in mTask
     * routes its result to the EditCircleTask branch of onTaskResultSuccess.
     */
    private void commitNewDefault(CircleModel newDefault) {
        EditCircleParams editCircleParams = new EditCircleParams();

        mTask = new EditCircleTask(this, editCircleParams);

        editCircleParams.setNewDefault(true);
        editCircleParams.setCircleName(newDefault.getName());
        ((EditCircleTask) mTask).setId(EditCircleTask.ID_NEW);

        if (mTask != null && mTask instanceof EditCircleTask) {
            mTask.execute(new String[]{});
        }
    }
}
