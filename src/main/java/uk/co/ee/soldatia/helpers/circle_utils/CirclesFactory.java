/*
 * Builds CircleVisual views from circle models in list order. Each view gets a diameter from its
 * position, a background from its default flag, and three children: a member count, a shortened
 * name and a camera icon. Each view is also given the drag manager. setCirclesDragManager should
 * be called before createCircles, or the circles get a null manager. The fixed child ids let the
 * name sit below the count and let the drag manager recognise the camera icon.
 */
package uk.co.ee.soldatia.helpers.circle_utils;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import uk.co.ee.soldatia.R;
import uk.co.ee.soldatia.helpers.DimensionsHandler;
import uk.co.ee.soldatia.helpers.FontsManager;
import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.views.circles.CircleVisual;

/**
 * This is responsible for creating {@link CircleVisual} objects programmatically. It
 * also creates the internal views of each circle ( {@code TextViews} for members count and circle name )
 *
 */

public class CirclesFactory {

  /**
   * Diameters in dp, set through setDiameterDp. SIZE_BIG goes to the first circle and SIZE_SMALL
   * to the last and trailing ones.
   */
  public static final int SIZE_SMALL = 110;
  public static final int SIZE_MEDIUM = 140;
  public static final int SIZE_SMALLER = 125;
  public static final int SIZE_BIG = 170;

  public static final int MEMBERS_COUNT_ID = 777;
  public static final int CIRCLE_NAME_ID = 888;
  /**
   * CirclesDragManager compares touched views with CAMERAVIEW_ID to start a camera drag.
   */
  public static final int CAMERAVIEW_ID = 999;

  private Context mContext;
  private CirclesDragManager mCircleDragManager;

  public CirclesFactory(Context ctx) {
    this.mContext = ctx;
  }

  public void setCirclesDragManager(CirclesDragManager dragManager) {
    this.mCircleDragManager = dragManager;
  }

  public List<CircleVisual> createCircles(List<CircleModel> circles) {
    List<CircleVisual> result = new ArrayList<CircleVisual>();
    int collectionSize = circles.size();
    // The list index is passed as the position, so earlier models get larger circles.
    for (int i = 0; i < circles.size(); i++) {
      result.add(createCircle(circles.get(i), i, collectionSize));
    }
    return result;
  }

  private CircleVisual createCircle(CircleModel circleModel, int position, int collectionSize) {

    CircleVisual circle = new CircleVisual(mContext);
    circle.setCircleModel(circleModel);
    circle.setDiameterDp(determineDiameter(position, collectionSize));

    setBackground(circle, circleModel.isDefault());
    createAndAddInternalViews(circle);

    circle.setDragManager(this.mCircleDragManager);

    return circle;
  }

  // creates internal view such as TextViews for members count and circle name and
  // Imageview for the camera view
  // Also add them to the main parent circle
  private void createAndAddInternalViews(CircleVisual circleVisual) {
	CircleModel model = circleVisual.getCircleModel();

    TextView tvMembers = new TextView(mContext);
    TextView tvName = new TextView(mContext);
    ImageView cameraView = createCameraView(circleVisual.getDiameterDp());

    configureMembersTextView(tvMembers, circleVisual.getDiameterDp());
    configureNameTextView(tvName, circleVisual.getDiameterDp());

    tvMembers.setText(String.valueOf(model.getMembersCount()));
    tvName.setText(shortenName(model.getName()));

    // set tag as name of circle
    circleVisual.setTag(model.getName());

    circleVisual.addView(tvMembers);
    circleVisual.addView(tvName);
    circleVisual.addView(cameraView);

    // Only the default circle shows the camera icon, so a camera drag can start only from it.
    if (!model.isDefault()) {
      cameraView.setVisibility(View.GONE);
    }
  }

  private void setBackground(CircleVisual circle, boolean isDefault) {
  	circle.setBackgroundResource(isDefault ? R.drawable.circle_selector_red_white_p :
  		R.drawable.circle_selector_white_red_p);
  }

  /**
   * For 10 circles, zone is 3: position 0 gives 170, positions 1 to 3 give 140, 4 to 6 give 125, 7
   * and 8 give 110, and the last gives 110. With a single circle, position 0 is big.
   */
  private int determineDiameter(int position, int collectionSize) {
	int diameter;

    if (position == 0) {
      diameter = SIZE_BIG;
    }
    else if (position == collectionSize - 1 && collectionSize > 1) {
      diameter = SIZE_SMALL;
    }
    else {
      diameter = SIZE_SMALL;
      // The division is done in integers before the float conversion, so 10 / 3 gives 3.0, not
      // 3.33.
      float zone = collectionSize / 3;
      float[] zones = { zone, zone * 2, zone * 3 };
      if (position <= zones[0]) {
        diameter = SIZE_MEDIUM;
      }
      else if (position > zones[0] && position <= zones[1]) {
        diameter = SIZE_SMALLER;
      }
    }
    return diameter;
  }

  private void configureMembersTextView(TextView tvMembers, int circleSizeDp) {
    tvMembers.setId(MEMBERS_COUNT_ID);
    tvMembers.setTextSize(TypedValue.COMPLEX_UNIT_SP, 55);
    tvMembers.setTextColor(mContext.getResources().getColorStateList(R.color.color_selector_red));
    tvMembers.setTypeface(FontsManager.getLeagueGothicRegular());
    tvMembers.setGravity(Gravity.CENTER);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    params.addRule(RelativeLayout.CENTER_HORIZONTAL);

    // The top margin pushes the count down inside the circle: 40 dp for big, 22 for medium, 12
    // otherwise.
    int topMarginDp = getTopMarginDp(circleSizeDp);
    // convert the dp top margin to pixels
    params.topMargin = DimensionsHandler.convertDipToPixels(mContext, topMarginDp);
    tvMembers.setLayoutParams(params);
  }

  private void configureNameTextView(TextView tvName, int circleSizeDp) {
    tvName.setId(CIRCLE_NAME_ID);
    // Smallest circles use 14 sp names; all others use 15.
    tvName.setTextSize(TypedValue.COMPLEX_UNIT_SP, circleSizeDp == SIZE_SMALL ? 14 : 15);
    tvName.setAllCaps(true);
    tvName.setGravity(Gravity.CENTER);
    tvName.setTextColor(mContext.getResources().getColorStateList(R.color.color_selector_black_green));
    tvName.setTypeface(FontsManager.getMontserratRegular());

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);

    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
    params.addRule(RelativeLayout.BELOW, MEMBERS_COUNT_ID);

    // Only the smallest circles pull the name 9 dp up into the count's space, because they have
    // less room.
    if (circleSizeDp == SIZE_SMALL) {
      // negative top margin, converted from dp to pixels
      params.topMargin = DimensionsHandler.convertDipToPixels(mContext, 9) * -1;
    }

    tvName.setLayoutParams(params);
  }

  private ImageView createCameraView(int diameter) {
    ImageView cameraView = new ImageView(mContext);

    cameraView.setId(CAMERAVIEW_ID);
    cameraView.setBackgroundResource(R.drawable.btn_default_group);

    // The camera icon is a fixed 45 dp square pinned to the top-right corner, whatever the
    // circle's diameter.
    int size = DimensionsHandler.convertDipToPixels(mContext, 45);

    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        size,
        size);

    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


    cameraView.setLayoutParams(params);

    return cameraView;
  }

  private int getTopMarginDp(int size) {
    int margin = 12;
    if (size == SIZE_BIG) {
      margin = 40;
    }
    else if (size == SIZE_MEDIUM) {
      margin = 22;
    }
    return margin;
  }

  /**
   * Names longer than six characters are cut to six plus "...": "Colleagues" becomes "Collea...",
   * while "Family" stays. "Facebook" in any case is never shortened.
   */
  public static String shortenName(String name) {
    return (!name.toLowerCase(Locale.getDefault()).equals("facebook") ?
    		(name.length() > 6 ? (name.substring(0, 6) + "...") : name) : name);
  }
}
