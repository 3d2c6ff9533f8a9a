/*
 * Callbacks a swipe list view sends to its client: rows opening, closing and moving by position,
 * front and back clicks, dismissals, list ends and multi-choice changes.
 */
package uk.co.ee.soldatia.views.swipelistview;

public interface SwipeListViewListener {

    public void onOpened(int position, boolean toRight);

    public void onClosed(int position, boolean fromRight);

    public void onListChanged();

    public void onMove(int position, float x);

    public void onStartOpen(int position, int action, boolean right);

    public void onStartClose(int position, boolean right);

    public void onClickFrontView(int position);

    public void onClickBackView(int position);

    public void onDismiss(int[] reverseSortedPositions);

    public void onFirstListItem();

    public void onLastListItem();

    public void onChoiceStarted();

    public void onChoiceEnded();

    public void onChoiceChanged(int position, boolean selected);

    /**
     * Only method returning a value, letting the client choose a swipe mode per row.
     */
    int onChangeSwipeMode(int position);

}
