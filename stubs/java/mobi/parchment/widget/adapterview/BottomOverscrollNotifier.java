// Stand-in for the parchment list widget library: the shared notifier that a list view tells when it is
// scrolled past its bottom, and that hands this on to the one listener set.
package mobi.parchment.widget.adapterview;

public final class BottomOverscrollNotifier {

    public interface OnOverscrollListener {
        void onOverscroll(int scrollDisplacement);
    }

    private static final BottomOverscrollNotifier sInstance = new BottomOverscrollNotifier();

    private OnOverscrollListener mListener;

    private BottomOverscrollNotifier() {
    }

    public static BottomOverscrollNotifier getInstance() {
        return sInstance;
    }

    public void setOnOverscrollListener(OnOverscrollListener listener) {
        mListener = listener;
    }

    public void notifyOverscroll(int scrollDisplacement) {
        if (mListener != null) {
            mListener.onOverscroll(scrollDisplacement);
        }
    }
}
