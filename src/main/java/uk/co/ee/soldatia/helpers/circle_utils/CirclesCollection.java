/*
 * Holds CircleVisual views in a list that can be iterated, sorted and pruned by name. Adding a
 * default circle first clears the default flag on every circle already held. Each added model also
 * gets this collection as its default-change listener, and that listener clears the flag on all
 * held circles.
 */
package uk.co.ee.soldatia.helpers.circle_utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import uk.co.ee.soldatia.models.CircleModel;
import uk.co.ee.soldatia.views.circles.CircleVisual;

public class CirclesCollection implements Iterable<CircleVisual>, CircleModel.OnDefaultChangeListener {

  private List<CircleVisual> mCircles;

  public CirclesCollection() {
    this.mCircles = new ArrayList<CircleVisual>();
  }

  /**
   * Circles given here are copied in without clearing defaults or registering the listener, unlike
   * addCircle.
   */
  public CirclesCollection(List<CircleVisual> circles) {
    this();
    this.mCircles.addAll(circles);
  }

  public void addCircle(CircleVisual circle) {
    if (circle.getCircleModel().isDefault()) {
      setAllToFalse();
    }
    circle.getCircleModel().setOnDefaultChangeListener(this);
    this.mCircles.add(circle);
  }

  public CircleVisual getCircle(int position) {
    return this.mCircles.get(position);
  }

  private void setAllToFalse() {
    for (CircleVisual circle : this.mCircles) {
      circle.getCircleModel().setDefault(false);
    }
  }

  public List<CircleVisual> getAllCircles() {
    // Returns the internal list itself, so callers' changes alter this collection.
    return this.mCircles;
  }

  public void removeAllCircles() {
    this.mCircles.clear();
  }

  public void sortCircles() {
    // Relies on CircleVisual's own Comparable ordering.
    Collections.sort(mCircles);
  }

  public int getCirclesNumber() {
    return mCircles.size();
  }

  public void removeCircle(String circleName) {
    // Removing through the iterator lets every circle with that exact, case-sensitive name be
    // dropped during the loop without a ConcurrentModificationException.
    Iterator<CircleVisual> iter = mCircles.listIterator();
    while (iter.hasNext()) {
      CircleVisual cv = iter.next();
      if (cv.getCircleModel().getName().equals(circleName)) {
        iter.remove();
      }
    }
  }

  @Override
  public void onDefaultChanges() {
    setAllToFalse();
  }

  @Override
  public Iterator<CircleVisual> iterator() {
    return mCircles.iterator();
  }
}
